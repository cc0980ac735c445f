package com.tellenor.dahab;

import androidx.core.content.FileProvider;

// FileProvider subclass for the field-desk files.
public final class FieldDeskFileProvider extends FileProvider {}
