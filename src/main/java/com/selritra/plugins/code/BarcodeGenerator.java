package com.selritra.plugins.code;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.OutputStream;
import java.util.Map;

/**
 * 生成条形码图片（由ZXing编码）。参数：type（code128、code39、code93、ean-13、ean-8、upc-a、upc-e、itf、codabar），
 * msg（内容），height（条高，毫米），mw（模块宽度，毫米），fmt（image/x-png或image/jpeg，默认jpeg）。
 */
public class BarcodeGenerator {

    private static final double DPI = 150;

    public void doGet(Map<String, String> params, OutputStream out) throws Exception {
        BarcodeFormat format = format(params.get("type"));
        String msg = params.get("msg");
        int height = pixels(params.get("height"), 15);
        int moduleWidth = Math.max(1, pixels(params.get("mw"), 0.33));
        if (msg == null || msg.length() == 0)
            throw new IllegalArgumentException("条形码内容不能为空");
        BitMatrix matrix;
        try {
            int modules = new MultiFormatWriter().encode(msg, format, 1, 1).getWidth();
            matrix = new MultiFormatWriter().encode(msg, format, modules * moduleWidth, height);
        } catch (IllegalArgumentException ex) {
            //如EAN-13校验位不对、含不能编码的字符
            throw new IllegalArgumentException("不能编码为" + format + "：" + msg + "（" + ex.getMessage() + "）", ex);
        }
        String fmt = params.get("fmt");
        MatrixToImageWriter.writeToStream(matrix, fmt != null && fmt.indexOf("png") > -1 ? "png" : "jpeg", out);
    }

    private static int pixels(String mm, double defaultMm) {
        double v = mm == null || mm.trim().length() == 0 ? defaultMm : Double.parseDouble(mm);
        return (int) Math.round(v * DPI / 25.4);
    }

    private static BarcodeFormat format(String type) {
        String t = type == null ? "code128" : type.toLowerCase().replace("-", "").replace("_", "");
        if (t.equals("ean13"))
            return BarcodeFormat.EAN_13;
        if (t.equals("ean8"))
            return BarcodeFormat.EAN_8;
        if (t.equals("upca"))
            return BarcodeFormat.UPC_A;
        if (t.equals("upce"))
            return BarcodeFormat.UPC_E;
        if (t.equals("code39"))
            return BarcodeFormat.CODE_39;
        if (t.equals("code93"))
            return BarcodeFormat.CODE_93;
        if (t.equals("itf") || t.equals("intl2of5") || t.equals("interleaved2of5"))
            return BarcodeFormat.ITF;
        if (t.equals("codabar"))
            return BarcodeFormat.CODABAR;
        if (t.equals("code128"))
            return BarcodeFormat.CODE_128;
        throw new IllegalArgumentException("不支持的条形码类型：" + type);
    }
}
