/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.talratix.soft.tdm.sdk.dm;

class DownloadServiceToken {
}
