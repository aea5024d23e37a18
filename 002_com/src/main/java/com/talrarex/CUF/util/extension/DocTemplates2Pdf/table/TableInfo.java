package com.talrarex.CUF.util.extension.DocTemplates2Pdf.table;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.graphic.ColumnGraphicInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What the template says of one table: whether it is dynamic (has a row of variables to repeat),
 * whether that row is its first (no header row above it), and its columns' image settings.
 */
@Getter
@AllArgsConstructor
public class TableInfo {
    private final boolean dynamic;
    private final boolean headerless;
    private final ColumnGraphicInfo columnGraphicInfo;
}
