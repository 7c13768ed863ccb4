/*
 * Counts the pages of a PDF read from a stream by scanning its raw bytes in 1024-byte chunks for
 * "<<"…">>" dictionaries, without a full PDF parser. getPdfPageNumByBufferedArrNew drives the
 * scan. For each "<<" it calls the stack-based getLastEndMarkSite to find the matching ">>" across
 * nesting, and it carries an unfinished tail into the next chunk through lastBuf. A complete
 * dictionary that has /Count and /Pages but no /Parent is treated as a page-tree root and its
 * count is kept when it is the largest seen. Otherwise a dictionary with /Type/Page and no /Pages
 * counts as one page object. A positive root count wins over the object count, and -1 reports an
 * I/O error or an unparsable count.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PDFPageNumUtil {


    private static final Log logger = LogFactory.getLog(PDFPageNumUtil.class);
    private static final byte[] beginByte = "<<".getBytes(StandardCharsets.UTF_8);
    private static final byte[] endByte = ">>".getBytes(StandardCharsets.UTF_8);
    /**
     * Both spellings are searched because a space may or may not follow /Type.
     */
    private static final byte[] typePageBByte = "/Type /Page".getBytes(StandardCharsets.UTF_8);
    private static final byte[] typePageByte = "/Type/Page".getBytes(StandardCharsets.UTF_8);
    private static final byte[] countByte = "/Count".getBytes(StandardCharsets.UTF_8);
    private static final byte[] parentByte = "/Parent".getBytes(StandardCharsets.UTF_8);
    private static final byte[] pagesByte = "/Pages".getBytes(StandardCharsets.UTF_8);
    private static final byte[] endStreamByte = "endstream".getBytes(StandardCharsets.UTF_8);
    /**
     * Used when a chunk ends in a lone '<', which may be the first half of a "<<" split across two
     * reads.
     */
    private static final byte[] endWithBeginMarkByte = "<".getBytes(StandardCharsets.UTF_8);

    private static final byte[] beginStreamByte = "stream".getBytes(StandardCharsets.UTF_8);
    private static final byte[] seperatorByte = "/".getBytes(StandardCharsets.UTF_8);
    /**
     * Only the first byte of these half markers is compared, one byte at a time, by the
     * stack-based matcher.
     */
    private static final byte[] beginByteHalf = "<".getBytes(StandardCharsets.UTF_8);
    private static final byte[] endByteHalf = ">".getBytes(StandardCharsets.UTF_8);

    /**
     * Bytes requested per read; a dictionary longer than this is completed by carrying the tail
     * into the next read.
     */
    private static final int readSize = 1024;


    /**
     * 查找指定序列的位置
     *
     * @param array      被 查找的数组
     * @param target     目标
     * @param fromIndex  起始位置 与下面查标记有所不同，target的每个字节对应于被查找数组都是有序的
     * @return 目标序列开始的索引位置
     */
    private static int indexOf(byte[] array, byte[] target, int fromIndex) {
        // Naive forward search returning the first index at or after fromIndex where target
        // matches byte for byte, or -1; an empty target always gives -1.
        if (array == null || target == null) {
            throw new NullPointerException("参数为空，请联系管理员处理。");
        }
        if (target.length == 0) {
            return -1;
        }
        // The last start tried is array.length - target.length, so for example a 10-byte array and
        // a 2-byte target stop at i = 8, and no match may run past the end.
        outer:
        for (int i = fromIndex; i < array.length - target.length + 1; i++) {
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * Recursive form of the pair search: if another "<<" starts before the current ">>", the pair
     * is nested, so it looks for the next ">>" after the current one and recurses on that pair. If
     * there is no such ">>", it sets concatFlag so the caller waits for more data; if there is no
     * inner "<<", nowEndSite is the answer.
     */
    private static void getLastEndMarkSite(Map<String, Object> result, byte[] newBuf, byte[] beginByte, byte[] endByte, int nowSite, int nowEndSite) {
        int nextSite = -1;
        int nextEnd = -1;
        if ((nextSite = indexOf(newBuf, beginByte, nowSite + beginByte.length)) != -1) {
            if (nextSite < nowEndSite) {
                if ((nextEnd = indexOf(newBuf, endByte, nowEndSite + endByte.length)) != -1) {
                    getLastEndMarkSite(result, newBuf, beginByte, endByte, nextSite, nextEnd);
                } else {
                    result.put("concatFlag", Boolean.TRUE);
                }
            } else {
                result.put("endSite", nowEndSite);
                result.put("concatFlag", Boolean.FALSE);
            }
        } else {
            result.put("endSite", nowEndSite);
            result.put("concatFlag", Boolean.FALSE);
        }
    }


    /**
     * Finds the ">>" that closes the "<<" at nowSite by pushing on each "<<" and popping on each
     * ">>". On success it sets endSite to the index of the closing ">>" and concatFlag to false;
     * if the buffer ends first, concatFlag is true so the caller can join the next chunk.
     */
    private static void getLastEndMarkSite(Map<String, Object> result, byte[] newBuf, int nowSite) {
        Deque<Integer> stack = new LinkedList<>();
        for (int i = nowSite; i < newBuf.length - 1; i++) {
            boolean markMatched = false;
            // A ">>" is accepted only if the byte before it is not '>' or the two bytes before are
            // both '>'. With "x>>>>" at 10..14, i=11 pops and jumps to 13, then i=13 pops again
            // because 11 and 12 are '>', giving two closers.
            if (newBuf[i] == endByteHalf[0] && newBuf[i + 1] == endByteHalf[0]) {

                if (i == 0 || (i - 1 >= 0 && newBuf[i - 1] != endByteHalf[0])
                        ||
                        (i - 1 > 0 && i - 2 > 0 && newBuf[i - 1] == endByteHalf[0] &&
                                newBuf[i - 2] == endByteHalf[0])) {
                    logger.debug("i pop:" + i);
                    stack.pop();
                    markMatched = true;
                }

            } else if (newBuf[i] == beginByteHalf[0] && newBuf[i + 1] == beginByteHalf[0]) {
                if (i == 0 || (i - 1 >= 0 && newBuf[i - 1] != beginByteHalf[0])
                        ||
                        (i - 1 > 0 && i - 2 > 0 && newBuf[i - 1] == beginByteHalf[0] &&
                                newBuf[i - 2] == beginByteHalf[0])) {
                    logger.debug("i push:" + i);
                    stack.push(1);
                    markMatched = true;
                }
            }
            // The stack empties only when the opening "<<" at nowSite has been closed, so i is the
            // start of its matching ">>".
            if (stack.isEmpty()) {
                result.put("endSite", i);
                result.put("concatFlag", Boolean.FALSE);
                return;
            } else {
                if (markMatched) {
                    // Skips the second byte of a matched pair so the same two characters are not
                    // read again as a new pair.
                    i++;
                }
            }
        }

        // The opening "<<" is still unclosed at the end of the buffer, so the dictionary continues
        // in the next read.
        if (!stack.isEmpty()) {
            result.put("concatFlag", Boolean.TRUE);
        }

    }

    /**
     * 以“<<”“>>”作为pdf文档中字段的基本单位，搜索配对的“<<”“>>”：
     * 含“/Count”、含“/Pages”且不含“/Parent”的片段视为页树根节点，取其中最大的 Count 作为页数；
     * 否则统计含“/Type/Page”或“/Type /Page”且不含“/Pages”的片段数量作为页数。
     *
     * @param inputStream
     * @return 页数，解析失败返回 -1
     */
    public static int getPdfPageNumByBufferedArrNew(InputStream inputStream) {
        // pageNum holds the largest /Count from a root page-tree node; pageObjectCount is the
        // fallback tally of individual /Type/Page dictionaries.
        int pageNum = 0;
        int pageObjectCount = 0;
        try {
            byte[] lastBuf = null;
            byte[] buf = new byte[readSize];
            int len;
            while ((len = inputStream.read(buf, 0, readSize)) != -1) {
                byte[] newBuf = null;
                if (lastBuf != null) {
                    // Prepends the bytes carried from the previous read so a dictionary split at a
                    // chunk boundary is seen whole.
                    newBuf = Bytes.concat(lastBuf, Arrays.copyOf(buf, len));
                } else {
                    newBuf = Arrays.copyOf(buf, len);
                }
                //拿到一段byte[] 数据
                int from = 0;
                int site = -1;
                int endSite = -1;
                int endStreamSite = -1;
                // Walks the "<<" markers of the joined buffer from left to right; from moves past
                // each handled dictionary or skipped stream.
                while ((site = indexOf(newBuf, beginByte, from)) != -1) {
                    //不存在结束“>>” 说明没有接下去了，直接跳出
                    if ((endSite = indexOf(newBuf, endByte, site)) == -1) {
                        //判断是否有stream，
                        if ((endStreamSite = indexOf(newBuf, endStreamByte, site)) != -1) {
                            // A stream ends after this "<<" but no ">>" is present, so only the
                            // bytes after "endstream" are carried over.
                            lastBuf = Arrays.copyOfRange(newBuf, endStreamSite + endStreamByte.length, newBuf.length);
                        } else {
                            // If a tail was already being carried and the joined buffer has grown
                            // past 10240 bytes, the tail is dropped so an unterminated fragment
                            // cannot grow without limit.
                            if (lastBuf != null && newBuf.length > 10240) {
                                //已经存在一块，这里又是一块的话，就表示连续两块都没有结束字符 ">>"
                                lastBuf = null;
                            } else {
                                lastBuf = Arrays.copyOfRange(newBuf, site, newBuf.length);
                            }
                        }
                        break;
                    }
                    //stream 前面可能会存在此"<<"的情况
                    if ((endStreamSite = indexOf(newBuf, endStreamByte, site)) == -1 || endStreamSite >= endSite) {
                        //查找与此 "<<" 配对的 ">>"
                        HashMap<String, Object> result = new HashMap<>();
                        getLastEndMarkSite(result, newBuf, site);
                        logger.debug("位置：：：" + JSON.toJSONString(result));
                        Object concatFlag = result.get("concatFlag");
                        Object lastEndSite = result.get("endSite");
                        // An unclosed dictionary is carried from its "<<" into the next read,
                        // subject to the same 10240-byte cap.
                        if (concatFlag != null && Boolean.parseBoolean(concatFlag.toString())) {
                            //需要接下去找
                            if (lastBuf != null && newBuf.length > 10240) {
                                //已经存在一块，这里又是一块的话，就表示连续两块都没有结束字符 ">>"，为了防止坏数据情况出现死循环，直接跳出
                                lastBuf = null;
                            } else {
                                lastBuf = Arrays.copyOfRange(newBuf, site, newBuf.length);
                            }
                            break;
                        }
                        if (lastEndSite != null) {
                            endSite = Integer.parseInt(lastEndSite.toString());
                        }
                        //查找片段
                        byte[] targetByte = Arrays.copyOfRange(newBuf, site, endSite + endByte.length);
                        //查找Count ，拿到开始位置
                        int countByteIndex = -1;

                        if ((countByteIndex = indexOf(targetByte, countByte, 0)) != -1) {
                            //此片段是否包含 Parent 或pare  有则不管，没有执行下面部分
                            if (indexOf(targetByte, parentByte, 0) == -1
                                    && indexOf(targetByte, pagesByte, 0) != -1) {
                                // For "<</Type/Pages/Count 12/Kids[...]>>", begin lands on '1'.
                                // The value then runs to the next '/' (from "/Kids"), giving "12",
                                // or to ">>" when no '/' follows.
                                int begin = countByteIndex + countByte.length + 1;//+1 跳过 /Count 后的分隔符
                                logger.debug("begin:" + begin);
                                int nextMarkSite = indexOf(targetByte, seperatorByte, begin);
                                int endMarkSite = indexOf(targetByte, endByte, begin);

                                byte[] pageNumbytes = Arrays.copyOfRange(targetByte, begin, nextMarkSite != -1 ? nextMarkSite : endMarkSite);
                                logger.debug("pageNumbytes:" + Arrays.toString(pageNumbytes));
                                String pageNumStr = new String(pageNumbytes, StandardCharsets.UTF_8);
                                logger.debug("pageNumStr:" + pageNumStr);
                                try {
                                    int currentCount = Integer.parseInt(pageNumStr.trim());
                                    if (pageNum < currentCount) {
                                        pageNum = currentCount;
                                    }
                                } catch (Exception ex) {
                                    // A count that cannot be parsed as an integer abandons the
                                    // whole scan with -1.
                                    return -1;
                                }

                            }
                        } else {
                            // A /Type/Page dictionary without /Pages is a single page object
                            // rather than a page-tree node.
                            if ((site = indexOf(targetByte, typePageByte, 0)) != -1 || (site = indexOf(targetByte, typePageBByte, 0)) != -1) {
                                if (indexOf(targetByte, pagesByte, 0) == -1) {
                                    pageObjectCount++;
                                    logger.debug("num:" + pageObjectCount);
                                    logger.debug("num:" + pageObjectCount + "内容:===========" + (site >= 10 ? new String(Arrays.copyOfRange(targetByte, site - 10, site), StandardCharsets.UTF_8) : new String(Arrays.copyOfRange(targetByte, site, site + 10), StandardCharsets.UTF_8)));
                                }
                            }
                        }
                        // Continues after this dictionary's ">>" and discards any carried tail,
                        // because this chunk's content has now been consumed.
                        from = endSite + endByte.length;
                        lastBuf = null;
                    } else {
                        //"endstream" 在 <<和>>之间,前部分无效，更新起始索引,应该从 endstream 之后
                        from = endStreamSite + endStreamByte.length;
                    }
                }
                //区块边界如果有一个“<”,将其视为判断对的一部分
                if (lastBuf == null && newBuf[newBuf.length - 1] == endWithBeginMarkByte[0]
                        && newBuf[newBuf.length - 2] != endWithBeginMarkByte[0]) {
                    lastBuf = Arrays.copyOfRange(newBuf, newBuf.length - 1, newBuf.length);
                }
            }
            // The root /Count is preferred when one was found; otherwise the number of page
            // objects is returned, which is 0 for an empty stream.
            return pageNum > 0 ? pageNum : pageObjectCount;
        } catch (IOException ie) {
            logger.error("系统io异常", ie);
            return -1;
        }
    }

    /**
     * 忽略 stream 对象，stream中可能有大量的混淆物
     *
     * @param newBuf
     * @return
     */
    private static byte[] ignoreStream(byte[] newBuf) {
        // Removes each span from "stream" through its "endstream"; if no "endstream" follows,
        // everything from "stream" onward is cut.
        int from = 0;
        int index;
        while ((index = indexOf(newBuf, beginStreamByte, from)) != -1) {
            int endIndex;
            if ((endIndex = indexOf(newBuf, endStreamByte, index)) != -1) {
                newBuf = Bytes.concat(Arrays.copyOfRange(newBuf, 0, index),
                        Arrays.copyOfRange(newBuf, endIndex + endStreamByte.length, newBuf.length));
            } else {
                newBuf = Arrays.copyOfRange(newBuf, 0, index);
            }
        }
        int endIndex;
        // A leftover "endstream" means the buffer began inside a stream, so the bytes up to and
        // including it are dropped.
        if ((endIndex = indexOf(newBuf, endStreamByte, 0)) != -1) {
            newBuf = Arrays.copyOfRange(newBuf, endIndex + endStreamByte.length, newBuf.length);
        }
        return newBuf;
    }

}
