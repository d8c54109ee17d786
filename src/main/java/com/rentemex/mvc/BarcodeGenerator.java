package com.rentemex.mvc;

/**
 * 条形码生成，同com.selritra.plugins.code.BarcodeGenerator
 */
public class BarcodeGenerator extends com.selritra.plugins.code.BarcodeGenerator {
}
