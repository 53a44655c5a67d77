/*
 * Inherits all FileProvider behaviour unchanged and declares no members of its own.
 */
package com.valvoza.soh.helper;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
