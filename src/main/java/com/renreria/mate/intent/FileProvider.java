package com.renreria.mate.intent;

/**
 * Shares the exported files with other apps (content:// URIs under R.string.file_provider_authority,
 * paths in R.xml.file_paths).
 */
public class FileProvider extends androidx.core.content.FileProvider {
}
