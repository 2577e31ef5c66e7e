package com.adventnet.mickey3.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a table name that may be an alias given in the SQL rather than the table's own name.
 */
@Documented
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface LogicalName {
}
