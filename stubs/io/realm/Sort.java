package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
