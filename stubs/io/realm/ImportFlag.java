/*
 * The one option copyToRealmOrUpdate accepts.
 */
package io.realm;

/** Options of copyToRealmOrUpdate; the stand-in treats every flag alike. */
public enum ImportFlag {
    CHECK_SAME_VALUES_BEFORE_SET
}
