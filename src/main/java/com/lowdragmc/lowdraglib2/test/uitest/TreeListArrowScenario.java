/*
 * Builds a tree list whose model has top rows A (with child A1), B (a leaf) and C (with child C1),
 * opens it in a ModularUI screen, and clicks the arrow and label elements of its rows. Each check
 * reads the expansion, the selection, or one of two callback counters. The fixture shares its
 * state with the steps through the TestContext: the model, the tree, the counters as one-element
 * int arrays, and a snapshot of A's expansion. Groups run in order and rely on the state the
 * previous group leaves behind, such as A being folded and nothing being selected.
 */
package com.lowdragmc.lowdraglib2.test.uitest;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TreeList;
import com.lowdragmc.lowdraglib2.registry.RegistrationEnvironment;
import com.lowdragmc.lowdraglib2.registry.annotation.LDLRegisterClient;
import com.lowdragmc.lowdraglib2.uitest.ScenarioBuilder;
import com.lowdragmc.lowdraglib2.uitest.ScenarioOptions;
import com.lowdragmc.lowdraglib2.uitest.TestContext;
import com.lowdragmc.lowdraglib2.uitest.UIScenario;

import java.util.List;

/// A click on an expand arrow toggles its row's fold and selects nothing; a double click on it is no double click
/// on the row. With click-to-expand, a click on the arrow counts as a click on the row, unless the filter rejects
/// that node.
/// 对展开箭头的点击只切换折叠，不选择；开启 click-to-expand 后，箭头点击等同于行点击（被 filter 拒绝的节点除外）。
@LDLRegisterClient(name = "tree_list_arrow", group = "ldlib2", registry = "ldlib2:ui_scenario", environment = RegistrationEnvironment.DEV_ONLY)
public class TreeListArrowScenario implements UIScenario {

    /**
     * TestContext keys under which the fixture stores the tree, the model root, the selection and
     * double-click counters, and the snapshot of A's expansion taken before the click-to-expand
     * group.
     */
    private static final String TREE = "tree_list";
    private static final String ROOT = "tree_root";
    private static final String SELECTIONS = "tree_selections";
    private static final String DOUBLE_CLICKS = "tree_double_clicks";
    private static final String A_OPEN = "tree_a_open";

    @Override
    public void configure(ScenarioOptions options) {
        options.defaultSettleMs(30L).tags("tree_list").guiScale(2);
    }

    @Override
    public void define(ScenarioBuilder s) {
        // The ModularUI is built from root(ctx), so the fixture fills the context before any step
        // or check reads it; A starts folded because the fixture expands nothing.
        s.openModularUI("tree list", ctx -> new ModularUI(UI.of(root(ctx)), ctx.player()))
                .awaitScreen(ModularUIScreen.class).awaitModularUI()
                .awaitElement("#arrow_A")
                .check("A is folded", ctx -> !ctx.exists("#row_A1"))

                .group("a click on the arrow turns the row and selects nothing", g -> g
                        .click("#arrow_A").frames(3)
                        .check("A opened", ctx -> ctx.exists("#row_A1"))
                        .check("nothing selected, nobody told",
                                ctx -> selectedKeys(ctx).isEmpty() && count(ctx, SELECTIONS) == 0)
                        .waitMs(400).click("#arrow_A").frames(3)
                        .check("A folded", ctx -> !ctx.exists("#row_A1"))
                        .check("still nothing selected",
                                ctx -> selectedKeys(ctx).isEmpty() && count(ctx, SELECTIONS) == 0))

                .group("a double click on the arrow turns the row twice and is no double click on the row", g -> g
                        .waitMs(400).doubleClick("#arrow_A").frames(3)
                        .check("A opened and folded again", ctx ->
                                !ctx.exists("#row_A1") && !tree(ctx).isNodeExpanded(a(ctx)))
                        .check("the row was not double-clicked", ctx -> count(ctx, DOUBLE_CLICKS) == 0)
                        .check("nothing selected", ctx -> selectedKeys(ctx).isEmpty()))

                .group("the row still selects, and a double click on it turns it", g -> g
                        .waitMs(400).click("#label_A").frames(3)
                        .check("A selected", ctx ->
                                selectedKeys(ctx).equals(List.of("A")) && count(ctx, SELECTIONS) == 1)
                        .waitMs(400).doubleClick("#label_A").frames(3)
                        .check("A opened by the double click", ctx ->
                                ctx.exists("#row_A1") && count(ctx, DOUBLE_CLICKS) == 1))

                .group("a leaf's arrow has nothing to turn: a click there is a click on its row", g -> g
                        .waitMs(400).click("#arrow_B").frames(3)
                        .check("B selected", ctx -> selectedKeys(ctx).equals(List.of("B"))))

                .group("with click to expand, a click on the arrow is a click on the row, but for a branch the filter turns away", g -> g
                        .waitMs(400).step("click to expand, all but C", ctx -> {
                            // The filter rejects only the node keyed "C", so C's arrow only
                            // toggles its fold, while A's arrow acts as a click on A's row.
                            tree(ctx).setClickToExpand(true).setClickToExpandFilter(node -> !node.key.equals("C"));
                            // A was left open by the label double click in an earlier group, so
                            // the state is recorded here and the later check tests that it flipped
                            // rather than checking for a fixed state.
                            ctx.put(A_OPEN, new boolean[] {tree(ctx).isNodeExpanded(a(ctx))});
                        })
                        .click("#arrow_A").frames(3)
                        .check("A turned once and selected", ctx ->
                                tree(ctx).isNodeExpanded(a(ctx)) != ((boolean[]) ctx.get(A_OPEN))[0]
                                        && selectedKeys(ctx).equals(List.of("A")))
                        .waitMs(400).click("#arrow_C").frames(3)
                        .check("C opened by its arrow, nothing else selected", ctx ->
                                ctx.exists("#row_C1") && selectedKeys(ctx).equals(List.of("A")))
                        .waitMs(400).click("#label_C").frames(3)
                        .check("C selected by its row and left open", ctx ->
                                ctx.exists("#row_C1") && selectedKeys(ctx).equals(List.of("C"))))

                .teardown("close the screen", ctx -> ctx.mc().setScreen(null));
    }

    // ---- fixture ----

    private static UIElement root(TestContext ctx) {
        // Reuses the mutable Node model of the rediff scenario; because the root is flattened, A,
        // B and C show as the top rows.
        var model = new TreeListRediffScenario.Node(null, "root");
        var a = model.add("A");
        a.add("A1");
        model.add("B");
        var c = model.add("C");
        c.add("C1");
        ctx.put(ROOT, model);
        // The counters are one-element arrays so that the tree callbacks can increment a value
        // that the checks read back from the context.
        ctx.put(SELECTIONS, new int[1]);
        ctx.put(DOUBLE_CLICKS, new int[1]);

        var tree = new TreeList<TreeListRediffScenario.Node>();
        // Double-click-to-expand lets a double click on A's label open A. onSelectedChanged counts
        // notifications rather than selected nodes, so selecting A by its label takes SELECTIONS
        // from 0 to 1.
        tree.setFlattenRoot(true)
                .setSupportMultipleSelection(true)
                .setDoubleClickToExpand(true)
                .setOnDoubleClickNode(node -> ((int[]) ctx.get(DOUBLE_CLICKS))[0]++)
                .setOnSelectedChanged(nodes -> ((int[]) ctx.get(SELECTIONS))[0]++)
                .setOnNodeUICreated((node, ui) -> {
                    // Row ids make checks such as exists("#row_A1") a test of whether A is
                    // expanded.
                    ui.setId("row_" + node.key);
                    // The arrow and the label are the first two children of every row.
                    var children = ui.getChildren();
                    // Arrow and label ids are the click targets: arrow_X toggles the fold, and
                    // label_X stands for a click on the row.
                    children.get(0).setId("arrow_" + node.key);
                    children.get(1).setId("label_" + node.key);
                })
                .setRoot(model);
        // A fixed 160-pixel width gives the rows a stable size.
        tree.layout(layout -> layout.width(160));
        ctx.put(TREE, tree);

        var root = new UIElement();
        // A full-size panel with 20 pixels of padding on a dark background holds the tree.
        root.setId("panel")
                .layout(layout -> layout.widthPercent(100).heightPercent(100).paddingAll(20))
                .style(style -> style.backgroundTexture(new ColorRectTexture(0xFF101014)))
                .addChild(tree);
        return root;
    }

    private static TreeList<TreeListRediffScenario.Node> tree(TestContext ctx) {
        // Unchecked cast of the tree that root(ctx) stored under TREE.
        return (TreeList<TreeListRediffScenario.Node>) ctx.get(TREE);
    }

    private static TreeListRediffScenario.Node a(TestContext ctx) {
        TreeListRediffScenario.Node model = (TreeListRediffScenario.Node) ctx.get(ROOT);
        // A is the first child of the model because the fixture adds it first.
        return model.children.get(0);
    }

    private static List<String> selectedKeys(TestContext ctx) {
        // Keys come out in the order getSelected returns the nodes, and the checks compare them to
        // List.of values.
        return tree(ctx).getSelected().stream().map(TreeListRediffScenario.Node::getKey).toList();
    }

    private static int count(TestContext ctx, String key) {
        int[] counter = (int[]) ctx.get(key);
        // Returns -1 when no counter is stored, so a check such as count == 0 fails instead of
        // throwing.
        return counter == null ? -1 : counter[0];
    }
}
