/*
 * Stand-in for material-dialogs 0.9 (com.afollestad:material-dialogs, not served): the button a
 * SingleButtonCallback was called for.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
