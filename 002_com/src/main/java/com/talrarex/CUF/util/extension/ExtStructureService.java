package com.talrarex.CUF.util.extension;

/**
 * The extension's organisational-structure services; the structure import logs under this name.
 */
public interface ExtStructureService {
}
