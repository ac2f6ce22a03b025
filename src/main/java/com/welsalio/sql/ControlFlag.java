/*
 * Holds one static int shared across the process, starting at zero.
 */
package com.welsalio.sql;

class ControlFlag {
    static int value;
}
