package com.mivorio.dev628657.app615407;

import android.support.v4.content.FileProvider;

/**
 * FileProvider subclass declared under the app's own package.
 */
public class FileProviderWrapper extends FileProvider {
}
