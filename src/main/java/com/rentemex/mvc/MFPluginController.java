/*
 * Renders text into barcode images, keeps them in memory and serves them back in two steps. A POST
 * to /qrcode or /ean13code renders the image, stores its bytes in ccmap and returns the id; a
 * later GET to /codes/{id}/{delete} streams those bytes. Both encoders derive the id from the
 * contents alone, so the same text gives the same id whichever endpoint made it first. The map
 * lives as long as the controller instance and is shared by all requests.
 */
package com.rentemex.mvc;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/")
public class MFPluginController {

    /**
     * Image bytes keyed by the decimal string of the contents' hashCode; entries leave only
     * through a GET with delete set to true.
     */
    ConcurrentMap<String, byte[]> ccmap = new ConcurrentHashMap<String, byte[]>();

    @RequestMapping(value = "/qrcode", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public String qrCode(@RequestParam("str") String str, @RequestParam("ecl") String ecl,
                         @RequestParam("w") int w, @RequestParam("h") int h,
                         HttpServletResponse resp) throws Exception {
        // The response object is passed on but not used by the encoder.
        return encodingQRCode(str, w, h, ecl, resp);
    }

    @RequestMapping(value = "/ean13code", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public String ean13Code(@RequestParam("str") String str,
                         @RequestParam("h") int h,
                         HttpServletRequest req, HttpServletResponse resp) throws Exception {
        return encodingEAN13Code(str, h);
    }

    @RequestMapping(value = "/codes/{id}/{delete}", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ResponseBody
    public void getCode(@PathVariable("id") String id, @PathVariable("delete") boolean delete,
                        HttpServletResponse resp) throws IOException {
        // An id that was never stored, or was already removed, yields null here, and write then
        // throws NullPointerException.
        byte[] value = ccmap.get(id);
        resp.getOutputStream().write(value);
        resp.flushBuffer();
        // Removal comes after the bytes are written and flushed, so a deleting fetch still sends
        // the image once.
        if (delete) {
            // The two-argument remove drops the entry only while the id still maps to this same
            // array, so an entry stored again meanwhile under the same id stays.
            ccmap.remove(id, value);
        }
    }

    public String encodingQRCode(String contents, int width, int height, String errorCorrectionLevel,
                                 HttpServletResponse resp) throws Exception {
        // Equal strings share an id: for example "A" has hashCode 65, so its id is "65".
        String id = contents.hashCode()+"";
        // When the id is already stored, nothing is rendered and the stored image is kept, even if
        // the width, height or level differ from the first request.
        if (!ccmap.containsKey(id)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Hashtable hints = new Hashtable();
            // A null or unrecognised level leaves L in place.
            ErrorCorrectionLevel ecl = ErrorCorrectionLevel.L;
            if ("L".equals(errorCorrectionLevel)) {
                ecl = ErrorCorrectionLevel.L;
            } else if ("M".equals(errorCorrectionLevel)) {
                ecl = ErrorCorrectionLevel.M;
            } else if ("Q".equals(errorCorrectionLevel)) {
                ecl = ErrorCorrectionLevel.Q;
            } else if ("H".equals(errorCorrectionLevel)) {
                ecl = ErrorCorrectionLevel.H;
            }
            hints.put(EncodeHintType.ERROR_CORRECTION, ecl);
            // UTF-8 lets characters outside ASCII be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            BitMatrix bitMatrix = new MultiFormatWriter().encode(
                    contents, BarcodeFormat.QR_CODE, width, height, hints);
            // Stored as PNG; getCode sets no content type for it.
            MatrixToImageWriter.writeToStream(bitMatrix, "png", baos);
            ccmap.put(id, baos.toByteArray());
        }
        return id;
    }

    public String encodingEAN13Code(String contents, int height) throws Exception {
        String id = contents.hashCode()+"";
        // Shares the id scheme and map with the QR encoder, so text first stored as a QR image is
        // returned as that image here.
        if (!ccmap.containsKey(id)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "ean-13");
            params.put("msg", contents);
            // The height is passed as text, for example 80 becomes "80".
            params.put("height", height+"");
            params.put("fmt", "image/x-png");
            new BarcodeGenerator().doGet(params, baos);
            ccmap.put(id, baos.toByteArray());
        }
        return id;
    }

}
