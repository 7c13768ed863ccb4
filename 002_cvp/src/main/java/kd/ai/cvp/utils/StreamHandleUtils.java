/*
 * Reads the first four bytes of an input stream as an uppercase hex signature and checks it
 * against the signatures that FileTypeValidEnum gives for a file type name or a list of names.
 * Also provides helpers that close a resource, buffer a whole stream into a byte array, and count
 * a stream's bytes. Reading the header consumes those four bytes, so a caller that needs the full
 * content afterwards must use another stream. validFileType returns a message, where an empty
 * string means accepted, while validFileTypeInTypes returns a boolean.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.cvp.common.Enum.FileTypeValidEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class StreamHandleUtils {
    private static final Log logger = LogFactory.getLog(StreamHandleUtils.class);

    private static final String bmpStartCode = "424D";

    public static void closeResource(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // A failure to close is swallowed; clearing the parameter does not affect the
                // caller's reference.
                closeable = null;
            }
        }
    }
    /**
     * Each byte becomes two uppercase hex digits, e.g. {0x42, 0x4D, 0x36, 0x00} gives "424D3600";
     * null or empty input gives null.
     */
    private static String bytesToHexString(byte[] src) {
        StringBuilder builder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps a negative byte such as -1 to 255, giving "FF" instead of a
            // sign-extended value.
            String hv = Integer.toHexString(src[i] & 0xFF).toUpperCase();
            if (hv.length() < 2) {
                builder.append(0);
            }
            builder.append(hv);
        }
        return builder.toString();
    }

    /**
     * 校验文件流是否和文件名一致
     */
    public static String validFileType(InputStream in, String typeName) throws IOException {
        String result = getTypeResult(in);
        logger.info("流类型：{}", result);
        if (StringUtils.isEmpty(result)) {
            return "文件流格式错误，文件校验失败";
        }
        List<String> suitableTypeByName = FileTypeValidEnum.getSuitableTypeByName(typeName);
        logger.info("图片类型：{}", JSON.toJSONString(suitableTypeByName));
        // A type name with no listed signatures is accepted without comparing the stream header.
        if(suitableTypeByName==null||suitableTypeByName.isEmpty()){
            return "";
        }
        if(!suitableTypeByName.contains(result)){
            return "文件流格式与文件后缀格式不一致，文件校验失败";
        }
        return "";
    }


    public static String getTypeResult(InputStream in) throws IOException {
        byte[] b = new byte[4];
        /*
         * 读取文件前四个字节到数组
         */
        if (in.readNBytes(b, 0, b.length) > 0) {
            // Unfilled slots stay zero, so a two-byte stream 42 4D yields "424D0000".
            return bytesToHexString(b);
        }
        // An empty stream gives "", which validFileType reports as a format error.
        return "";
    }

    /**
     * 校验文件流是否在指定类型中某一个或者多个
     */
    public static boolean validFileTypeInTypes(String streamHead, List<String> types) throws IOException {
        if(StringUtils.isEmpty(streamHead)||types==null||types.isEmpty()){
            return false;
        }
        Set<String> suitableSet = new HashSet<>();
        types.forEach(t->{
            List<String> suitTypes = FileTypeValidEnum.getSuitableTypeByName(t);
            suitableSet.addAll(suitTypes);
        });
        if(!suitableSet.isEmpty()&&suitableSet.contains(streamHead)){
            return true;
        }
        // A head starting with 424D passes whatever its last two bytes are, but only when the
        // literal name "bmp" is in the list.
        if(types.contains("bmp")&&streamHead.startsWith(bmpStartCode)){
            return true;
        }
        return false;

    }

    public static boolean validFileTypeInTypes(InputStream in, List<String> types) throws IOException {
        String result = getTypeResult(in);
        return validFileTypeInTypes(result,types);

    }

    /**
     * Copies in 1 KB chunks until end of stream and always closes the input. A null stream gives
     * an empty array, and so does an IOException after it is logged, so callers cannot tell those
     * cases from empty input.
     */
    public static byte[] copyStream(InputStream inputStream) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                if (inputStream != null) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                    outputStream.flush();
                }
                return outputStream.toByteArray();
            } finally {
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException ie) {
            logger.error("io exception", ie);
            return new byte[0];
        } finally {
            closeResource(inputStream);
        }
    }

    /**
     * Returns -1 for null; otherwise reads the stream to its end to count bytes, leaving it
     * consumed and not closed.
     */
    public static long getStreamSize(InputStream in) throws IOException {
        if(in==null){
            return -1L;
        }
        int perSize=8192;
        byte[] bs = new byte[perSize];
        long total = 0L;
        int len;
        while((len = in.read(bs)) != -1){
            total += len;
        }
        return total;

    }
}
