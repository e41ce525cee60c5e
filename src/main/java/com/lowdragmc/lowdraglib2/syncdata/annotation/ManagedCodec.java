package com.lowdragmc.lowdraglib2.syncdata.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于持久化/同步字段，指定 Codec 来源。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ManagedCodec {
    /**
     * Codec 来源名称（必填）。
     */
    String value();

    /**
     * 流式 Codec 来源名称（可选）。
     */
    String streamCodec() default "";

    /**
     * 外部 Codec 所属类。
     * 当 Codec 定义在另一个类中时使用。
     */
    Class<?> owner() default void.class;
}
