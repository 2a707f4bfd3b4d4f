/*
 * Drives a fingerprint module through one shared transport by sending short string commands, most
 * with a payload of little-endian 32-bit integers. Each reply's length field is used as a status
 * code, where zero means success and anything else is handed back or thrown. Compound operations
 * chain steps on the module's two character buffers: load characters into buffers 1 and 2, merge
 * them, then save or upload buffer 1. Every step after the first is preceded by a pause. Raw
 * images arrive packed two 4-bit pixels per byte and are expanded to one byte per pixel before
 * they become arrays or bitmaps.
 */
package ralrorel;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * 指纹设备类 控制电源以及从硬件上下载并获取指纹图\n 该类为单例类，初始化时不开启电源\n 在使用获取图片的函数前，请调用open()方法开启指纹设备电源\n
 * 如果不需要使用，请调用close()关闭设备电源. 
 */
public final class FingerprintReader {

    ////////////////////////////////////////////////////////////////////////////
    // / 内置异常常数

    /** 未知错误 */
    public final static int UNKNOWN_ERROR = -2000;

    /** 操作指令错误 */
    public final static int OPERATION_COMMAND_ERROR = -2001;

    /** 发送数据包失败 */
    public final static int SEND_PACKET_ERROR = -2002;

    /** 接收数据包失败 */
    public final static int RECV_PACKET_ERROR = -2003;

    /** 校验和错误 */
    public final static int PACKET_SUM_ERROR = -2004;

    /** 无效的存储位置 */
    public final static int INVALID_STORE_ID = -2005;

    /** 无效的安全级别(1-5) */
    public final static int INVALID_SECURITY_LEVEL = -2006;

    /** 创建文件失败 */
    public final static int CREATE_FILE_ERROR = -2007;

    /** 文件不存在 */
    public final static int FILE_NOT_EXISIT = -2008;

    /** 图片文件大小不合适\ 无法正确地解码 */
    public final static int INVALID_FILE_SIZE = -2009;

    /** 分配内存错误(内存申请失败) */
    public final static int ALLOCATE_MEMORY_ERROR = -2010;

    /** 没有检测到手指 */
    public final static int NO_FINGER = -2011;

    /** 录入指纹图像失败 */
    public final static int ENROLL_FINGERPRINT_ERROR = -2012;

    /** 指纹特征点太淡或太少以致于无法生成特征值 */
    public final static int FINGERPRINT_TOO_THIN = -2013;

    /** 指纹特征点太干或太少以致于无法生成特征值 */
    public final static int FINGERPRINT_TOO_FAINT = -2014;

    /** 指纹特征点太乱以致于无法生成特征值 */
    public final static int FINGERPRINT_TOO_DISORDERLY = -2015;

    /** 指纹特征点太少以致于无法生成特征值 */
    public final static int FINGERPRINT_CHARACTER_TOO_LITTLE = -2016;

    /** 指纹图像比对失败 */
    public final static int NO_MATCHING_FINGERPRINT = -2017;

    /** 在数据库中搜索指纹图像失败 */
    public final static int NO_FINGERPRINT_SEARCHED = -2018;

    /** 合并指纹特征失败 */
    public final static int COMBINE_CHARACTER_ERROR = -2019;

    /** 指定的BufferID的模板是空的 */
    public final static int OUT_OF_RANGE = -2020;

    /** 读原始模板错误 */
    public final static int READ_TEMPLET_FAIL = -2021;

    public final static int UPLOAD_CHARACTER_FAIL = -2022;

    /** 获取图片错误 */
    public final static int UPLOAD_IMAGE_ERROR = -2023;

    /** 删除模板失败 */
    public final static int DELETE_TEMPLET_FAIL = -2024;

    /** 清空指纹模板失败 */
    public final static int EMPTY_TEMPLET_FAIL = -2025;

    /** 辨别密码的错误 */
    public final static int VERIFY_PASSWORD_FAIL = -2026;

    /** 不成功的生成图片 */
    public final static int INVALID_FINGERPRINT_IMAGE = -2027;

    /** 指纹算法库异常 */
    public final static int FINGERPRINT_LIBRARY_EXCEPTION = -2028;

    /** 无效的模板寄存器 */
    public final static int INVALID_MODULE_REGISTER = -2029;

    /** 时间超时 */
    public final static int TIMEOUT_ERROR = -2030;
    
    /** 无效的参数 */
    public final static int INVALID_PARAM = -2031;
    
    /** 电量不足 */
    public final static int OUT_OF_POWER = -2032;
    ////////////////////////////////////////////////////////////////////////////
    ////

    /** 指纹仪模板的最大容量 */
    public final static int FINGERPRINT_LIBRARY_CAPACITY = 1000;

    /** 一个模板的最大字节 */
    public final static int FINGERPRINT_TEMPLET_LENGTH = 512;

    // / <summary>
    // / 指纹仪的特征值长度
    // / </summary>
    public final static int FINGERPRINT_CHARACTER_LENGTH = 256;

    // / <summary>
    // / 指纹指令：OPEN 开启电源、初始化
    // / </summary>
    private static final String CMD_OPEN = "FP00";

    // / <summary>
    // / 指纹指令：CLOSE 关闭电源
    // / </summary>
    private static final String CMD_CLOSE = "FP01";

    // / <summary>
    // / 指纹指令：GET_STATUS 获取模块状态
    // / </summary>
    private static final String CMD_GET_STATE = "FP02";

    // / <summary>
    // / 指纹指令：DETECT_FINGER 检测手指是否存在
    // / </summary>
    private static final String CMD_DETECT_FINGER = "FP05";

    // / <summary>
    // / 指纹指令：SET_SECURITY 设置安全等级
    // / </summary>
    private static final String CMD_SET_SECURITY_LEVEL = "FP06";

    // / <summary>
    // / 指纹指令：GET_IMAGE 录入指纹图像
    // / </summary>
    private static final String CMD_GET_IMAGE = "FP07";

    // / <summary>
    // / 指纹指令：GET_CHAR 生成特征值
    // / </summary>
    private static final String CMD_GEN_CHAR = "FP09";

    // / <summary>
    // / 指纹指令：UP_CHAR 上传特征值
    // / </summary>
    private static final String CMD_UP_CHAR = "FP10";

    // / <summary>
    // / 指纹指令：DOWN_CHAR 下载特征值
    // / </summary>
    private static final String CMD_DOWN_CHAR = "FP11";

    // / <summary>
    // / 指纹指令：MERGE 合并特征值，生成模板
    // / </summary>
    private static final String CMD_MERGE_TEMPLET = "FP12";

    // / <summary>
    // / 指纹指令：STORE 储存模板
    // / </summary>
    private static final String CMD_SAVE_TEMPLET = "FP13";

    // / <summary>
    // / 指纹指令：LOAD 读出模板
    // / </summary>
    private static final String CMD_LOAD_TEMPLET = "FP14";

    // / <summary>
    // / 指纹指令：DELETE_TEMPLET 删除Flash数据库中的一个特征文件
    // / </summary>
    private static final String CMD_DELETE_TEMPLET = "FP15";

    // / <summary>
    // / 指纹指令：EMPTY 清空Flash数据库
    // / </summary>
    private static final String CMD_EMPTY_LIBRARY = "FP16";

    // / <summary>
    // / 指纹指令：MATCH精确对比CHAR_BUFFER1与CHAR_BUFFER2中的特征文件
    // / </summary>
    private static final String CMD_MATCH = "FP17";

    // / <summary>
    // / 指纹指令：SEARCH 搜索Flash数据库
    // / </summary>
    private static final String CMD_SEARCH = "FP18";

    // / <summary>
    // / 指纹指令：GET_PARA 读系统参数
    // / </summary>
    private static final String CMD_READ_SYS_PARA = "FP19";

    // / <summary>
    // / 指纹指令：GET_LIST 获取模版数量
    // / </summary>
    private static final String CMD_READ_TEMPLET_NUM = "FP20";
    
    // / <summary>
    // / 传输缓冲区的大小(字节)
    // / </summary>
    private static final int TRANSPORT_BUFFER_SIZE = 80000;

    // / <summary>
    // / 指纹特征值长度，也是图像宽度(像素)
    // / </summary>
    private static final int CHARACTER_BUFFER_SIZE = 256;

    // / <summary>
    // / 图像高度(像素)
    // / </summary>
    private static final int IMAGE_HEIGHT = 288;

    // / <summary>
    // / 指令之间的延时时间(毫秒)
    // / </summary>
    private static final int SETTLE_DELAY_MS = 50;

    /**
     * Every command in this class goes through this one channel. It is assigned once in the
     * private constructor, so the singleton and its transport share one lifetime.
     */
    private Transport transport;
    
    ////////////////////////////////////////////////////////////////////////////
    // 
    
    public static FingerprintReader getInstance() {
        // The holder class is initialised only on the first call here, and the JVM runs class
        // initialisation once, so every caller receives the same reader.
        return InstanceHolder.INSTANCE;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // 

    private FingerprintReader() {
        // Building the reader sends no command to the device. The module stays unpowered until
        // open() is called.
        this.transport = new Transport("bcfpserver", TRANSPORT_BUFFER_SIZE);
    }

    ////////////////////////////////////////////////////////////////////////////
    // 
    
    /**
     * 休眠固定时间(SETTLE_DELAY_MS毫秒)
     * 
     * @param time
     *        未使用
     */
    private static void pause(final int time) {
        try {
            // The field is used rather than the argument, so every call waits exactly 50 ms
            // whatever value is passed.
            Thread.sleep(SETTLE_DELAY_MS);
        }
        catch (final InterruptedException e) {

            // An interrupt ends the wait early and is logged, and the thread keeps its interrupt
            // status for its caller to see.
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 把每字节两个4位像素的图像数据展开为每字节一个像素
     */
    private static byte[] expandImage(final byte[] image) {
        // Output is 288 rows × 256 columns = 73728 bytes. A packed image of exactly half that
        // size, 36864 bytes, is expanded; for any other input length the loop is skipped and a
        // zero-filled buffer of full size is returned, so indexing by callers stays in bounds.
        final int length = IMAGE_HEIGHT * CHARACTER_BUFFER_SIZE;
        final byte[] temp = new byte[length];
        final int realLength = 36864;
        if (image.length == realLength) {
            for (int i = 0; i < image.length; i++) {
                // The high nibble becomes the even pixel and the low nibble, shifted up, becomes
                // the odd pixel. For example, 0xA7 yields pixels 0xA0 and 0x70, so the 4-bit greys
                // are scaled into the top half of each byte.
                temp[i << 1] = (byte) (image[i] & 0xF0);
                temp[(i << 1) + 1] = (byte) ((image[i] & 0xF) << 4);
            }
        }
        return temp;
    }

    /**
     * 获得图片数据
     * 
     * @return 所获得的图片数据
     */
    private byte[] downloadImage() throws IOException {
        // The reply's length is the status. Any non-zero value aborts with an IOException carrying
        // that code, so callers never receive partial image data.
        final DataBuffer bufferOfImage = this.transport.request(CMD_GET_IMAGE, true);

        if (0 != bufferOfImage.length) {
            throw new IOException("Get image fail! (code="+bufferOfImage.length+")");
        }
        return FingerprintReader.expandImage(bufferOfImage.getData());
    }

    /**
     * 解码
     * 
     * @param decodeImage
     *        被解码的图片
     * @return 解码的Bitmap
     */
    private static Bitmap toBitmap(final byte[] decodeImage) {
        Bitmap bmp = null;
        if (decodeImage.length != 0) {
            // Width is the 256-byte character size reused as pixel width, and height is 288. Row i
            // starts at i << 8, that is i × 256.
            bmp = Bitmap.createBitmap(CHARACTER_BUFFER_SIZE, IMAGE_HEIGHT, Bitmap.Config.RGB_565);
            for (int i = 0; i < IMAGE_HEIGHT; i++) {
                for (int j = 0; j < CHARACTER_BUFFER_SIZE; j++) {
                    final int grey = decodeImage[(i << 8) + j] & 0xFF;
                    // The same grey value is put in R, G and B with full alpha. For example, grey
                    // 0x70 becomes 0xFF707070.
                    bmp.setPixel(j, i, 0xff000000 | (grey << 16) | (grey << 8) | grey);
                }
            }
        }
        return bmp;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    //             
    
    /**
     * 从录入的图像生成特征值，保存到CharBuffer1
     * 
     * @param bufferID
     *        未使用，始终为缓冲区1
     * @throws IOException
     *         生成失败时抛出
     */
    private void generateCharacter(final int bufferID) throws IOException {
        // 保存得到的图像到CharBuffer1
        final byte[] data = new byte[4];
        // The first payload word, little-endian, selects character buffer 1.
        data[0] = 1;
        data[1] = 0;
        data[2] = 0;
        data[3] = 0;
        // 发包收包.
        final byte[] command = this.transport.encode(CMD_GEN_CHAR, data.length, data);
        // A non-zero reply length is the module's error code and is turned into an exception
        // rather than returned.
        final DataBuffer responseBuffer = this.transport.transfer(command, true);
        if (0 != responseBuffer.length) {
            throw new IOException("Generate character fail! (error code="+responseBuffer.length+")");
        }
    }

    /**
     * 把CharBuffer1中的指纹特征值上传
     * 
     * @param bufferID
     *        未使用，始终为缓冲区1
     * @return 上传的结果，上传成功则可从该Buff 的GetData中得到特征值
     * @throws IOException
     */
    private DataBuffer uploadCharacter(final int bufferID) throws IOException {
        final byte[] data = new byte[4];
        data[0] = 1;
        data[1] = 0;
        data[2] = 0;
        data[3] = 0;
        // 发包收包
        final byte[] command = this.transport.encode(CMD_UP_CHAR, data.length, data);
        // The raw reply is returned unchecked. Callers must test its length for zero before
        // trusting getData().
        return this.transport.transfer(command, true);
    }

    /**
     * 指纹下载特征值到指定位置\ length<=512 and bufferID==1 or 2
     * 
     * @param character
     *        要下载的特征值，其长度不超过512
     * @param bufferID
     *        缓冲区间，1或2
     * @return 下载操作的状态码
     * @throws IOException
     */
    private int downloadCharacter(final byte[] character, final int bufferID) throws IOException {
        // Only the module's two character buffers, 1 and 2, are accepted. Anything else fails
        // before any bytes are sent.
        if ((bufferID != 1) && (bufferID != 2)) {
            throw new IllegalArgumentException("BufferID is illegal");
        }
        // 特征值不能超过512个字节
        if(character.length>FINGERPRINT_TEMPLET_LENGTH ){
            throw new IllegalArgumentException("The character is illegal, " +
                    "it should not exceed "+FINGERPRINT_TEMPLET_LENGTH+" bytes");
        }
        
        // The payload is an 8-byte header followed by the character: the buffer id, then the
        // character length, each as a little-endian int. For example, buffer 2 with a 256-byte
        // character gives header 02 00 00 00 00 01 00 00.
        final byte[] data = new byte[8 + character.length];
        // 设置bufferID
        data[0] = (byte) bufferID;
        data[1] = (byte) (bufferID >> 8);
        data[2] = (byte) (bufferID >> 16);
        data[3] = (byte) (bufferID >>> 24);
        // 设置character的长度
        data[4] = (byte) character.length;
        data[5] = (byte) (character.length >> 8);
        data[6] = (byte) (character.length >> 16);
        data[7] = (byte) (character.length >>> 24);
        // 复制内容
        System.arraycopy(character, 0, data, 8, character.length);
        // 发包收包
        final byte[] command = this.transport.encode(CMD_DOWN_CHAR, data.length, data);
        final DataBuffer returnBuffer = this.transport.transfer(command, true);
        // Zero means the module accepted the character. Any other value is its error code, passed
        // straight up.
        return returnBuffer.length;
    }

    /**
     * 合并两个缓冲区的特征值，生成模板
     * 
     * @return 返回合并操作状态码
     */
    private int mergeTemplet() throws IOException {
        // 发包收包
        final DataBuffer responseBuffer = this.transport.request(CMD_MERGE_TEMPLET, true);
        // Merges whatever is currently in buffers 1 and 2, so both must have been loaded just
        // before. The compound callers below do that.
        return responseBuffer.length;
    }

    /**
     * 保存CharBuffer1中的模板到指定位置ID
     * 
     * @param bufferID
     *        未使用，始终为缓冲区1
     * @param pos
     *        要保存到的位置
     * @return 保存操作的状态码
     * @throws IOException
     */
    private int saveTemplet(final int bufferID, final int pos) throws IOException {
        // The first word is fixed to buffer 1, and the second is the target library slot,
        // little-endian. For example, slot 300 becomes 2C 01 00 00.
        final byte[] data = new byte[8];
        data[0] = 1;
        data[1] = 0;
        data[2] = 0;
        data[3] = 0;
        // 发包收包
        data[4] = (byte) pos;
        data[5] = (byte) (pos >> 8);
        data[6] = (byte) (pos >> 16);
        data[7] = (byte) (pos >>> 24);
        final byte[] command = this.transport.encode(CMD_SAVE_TEMPLET, data.length, data);
        final DataBuffer responseBuffer = this.transport.transfer(command, true);
        return responseBuffer.length;
    }

    /**
     * 通过存储位置从DataBase中读取模板并把它存储到指定CharBuff
     * 
     * @param bufferID
     *        存储目的Buff ID, 1或2
     * @param pos
     *        读取指纹的位置
     * @return 读取操作的状态码
     * @throws IOException
     */
    private int loadTemplet(final int bufferID, final int pos) throws IOException {
        // Unlike the other helpers, this one honours its buffer argument. It is range-checked
        // because it is written into the payload.
        if ((bufferID != 1) && (bufferID != 2)) {
            throw new IllegalArgumentException("BufferID is illegal");
        }
        final byte[] data = new byte[8];
        data[0] = (byte) bufferID;
        data[1] = (byte) (bufferID >> 8);
        data[2] = (byte) (bufferID >> 16);
        data[3] = (byte) (bufferID >>> 24);
        data[4] = (byte) pos;
        data[5] = (byte) (pos >> 8);
        data[6] = (byte) (pos >> 16);
        data[7] = (byte) (pos >>> 24);
        final byte[] command = this.transport.encode(CMD_LOAD_TEMPLET, data.length, data);
        // 发包收包
        final DataBuffer responseBuffer = this.transport.transfer(command, true);
        return responseBuffer.length;
    }

    /**
     * 获得刚做完的比对的得分
     * 
     * @return 比对得分，失败时返回状态码
     * @throws IOException
     */
    private int getMatchScore() throws IOException {
        final DataBuffer returnBuffer = this.transport.request(CMD_MATCH, true);
        // A zero status means the payload holds a little-endian score. Otherwise the status code
        // itself is returned, so callers cannot tell a score from an error by value alone.
        int score = returnBuffer.length;
        if (0 == score) {
            final byte[] data = returnBuffer.getData();
            // Bytes 0–3 are assembled low byte first. For example, 0x5A 0x00 0x00 0x00 gives a
            // score of 90.
            score = ((data[3] & 0xFF) << 24) + ((data[2] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
        }
        return score;
    }

    /**
     * 用CharBuffer1中的特征值从指定位置开始连续搜索count个
     * 
     * @param bufferID
     *        未使用，始终为缓冲区1
     * @param startID
     *        搜索开始的模板ID
     * @param count
     *        搜索数量
     * @return 成功时返回找到的位置ID，否则返回状态码
     * @exception IllegalArgumentException
     *            如果count或startID为负数，或startID+count超出库存容量就会抛出
     */
    private int searchRange(final int bufferID, final int startID, final int count) throws IOException {
        int ret = -1;
        // The range must fit inside the 1000-slot library. For example, startID 990 with count 20
        // reaches 1010 and is rejected before anything is sent.
        if ((count < 0) || (startID < 0) || ((startID + count) > FINGERPRINT_LIBRARY_CAPACITY)) {
            throw new IllegalArgumentException("Please check whethe the start id or search number id out of range");
        }
        final byte[] data = new byte[12];
        data[0] = 1;
        data[1] = 0;
        data[2] = 0;
        data[3] = 0;
        // The payload holds three little-endian words: buffer 1, the start id, and the count.
        data[4] = (byte) startID;
        data[5] = (byte) (startID >>> 8);
        data[6] = (byte) (startID >>> 16);
        data[7] = (byte) (startID >>> 24);
        data[8] = (byte) count;
        data[9] = (byte) (count >>> 8);
        data[10] = (byte) (count >>> 16);
        data[11] = (byte) (count >>> 24);
        final byte[] command = this.transport.encode(CMD_SEARCH, data.length, data);
        // 发包收包
        final DataBuffer responseBuffer = this.transport.transfer(command, true);
        // On success the first four reply bytes are read as the matching slot id, little-endian.
        // On failure the status code is returned in its place.
        ret = responseBuffer.length;
        if (0 == ret) {
            final byte[] ret_data = responseBuffer.getData();
            ret = ((ret_data[3] & 0xFF) << 24) + ((ret_data[2] & 0xFF) << 16) + ((ret_data[1] & 0xFF) << 8)
                    + (ret_data[0] & 0xFF);
        }
        return ret;
    }

    /**
     * 获取指纹仪的配置 0-1 Template_Capacity(Little-Endian) 模块内模版库的最大容量， 共占用2 Bytes 2-3 Key_Capacity(Little-Endian)
     * 模块内密钥库的最大容量，共占用2 Bytes 6-7 Security_Level (Little-Endian) 当前系统安全等级 共占用2 Bytes
     * 12-13 Packet_Length (Little-Endian) 通讯数据包中数据包最大字节数 共占用2 Bytes
     * 
     * @return 返回包含指纹仪设置信息的数据
     * @throws IOException
     */
    private DataBuffer readSysPara() throws IOException {
        // The reply is the module's parameter block. Callers index into it only after checking
        // that its length status is zero.
        return this.transport.request(CMD_READ_SYS_PARA, true);
    }

    /**
     * 获取指纹仪安全等级
     * 
     * @return 成功时返回指纹仪安全等级，失败时返回非0的状态码
     * @throws IOException
     */
    public final int getSecurityLevel() throws IOException {
        final DataBuffer buffer = this.readSysPara();
        // A non-zero status is returned as-is, so the result is either an error code or the level
        // read from the block.
        int level = buffer.length;
        if (level != 0) {
            return level;
        }
        else {
            final byte[] ret_data = buffer.getData();

            // Bytes 6 and 7 of the parameter block hold the security level, little-endian.
            level = ((ret_data[7] & 0xFF) << 8) + (ret_data[6] & 0xFF);
        }
        return level;
    }

    /**
     * 读取当前已保存的模版数量
     * 
     * @return 当前库中模版数量
     * @throws IOException
     */
    public final int readTempletNumber() throws IOException {
        // 发包收包
        final DataBuffer responseBuffer = this.transport.request(CMD_READ_TEMPLET_NUM, true);
        // On success the count is the first four reply bytes, little-endian. Otherwise the status
        // code is returned unchanged.
        int ret = responseBuffer.length;
        if (ret == 0) {
            final byte[] data = responseBuffer.getData();
            // 读出相关的长度
            ret = ((data[3] & 0xFF) << 24) + ((data[2] & 0xFF) << 16) + ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
        }
        return ret;
    }
    
    public final void open() throws IOException {
        // The reply status is discarded, so only transport-level IOExceptions signal a failed
        // power-on.
        this.transport.request(CMD_OPEN, true);
    }

    public final void close() throws IOException {
        // As with open(), the module's status is ignored here.
        this.transport.request(CMD_CLOSE, true);
    }

    // / <summary>
    // / 获得系统状态
    // / </summary>
    // / <returns>0或者错误代码</returns>
    public final int getState() throws IOException {
        // Zero means the module is ready. Any other value is its error code.
        final DataBuffer responseBuffer = this.transport.request(CMD_GET_STATE, true);
        return responseBuffer.length;
    }

    // 发指纹识别指令，尝试能否检测到手指
    public final int detectFinger(final int timeoutMs) throws IOException {
        // The timeout travels as a little-endian unsigned word, so a negative value would be read
        // as a huge wait. It is therefore refused here.
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs must not be negative");
        }
        final byte[] data = new byte[4];
        data[0] = (byte) timeoutMs;
        data[1] = (byte) (timeoutMs >> 8);
        data[2] = (byte) (timeoutMs >> 16);
        data[3] = (byte) (timeoutMs >>> 24);
        final byte[] command = this.transport.encode(CMD_DETECT_FINGER, data.length, data);
        // 发包收包
        final DataBuffer responseBuffer = this.transport.transfer(command, true);
        return responseBuffer.length;
    }

    /**
     * 设置指纹安全等级，等级值=1..5
     * 
     * @param level
     * @throws IOException
     */

    public final int setSecurityLevel(final int level) throws IOException {
        // Levels 1 to 5 are checked locally before the command is built, so out-of-range values
        // never reach the device.
        if ((level > 5) || (level <= 0)) {
            throw new IllegalArgumentException("Security level should range from 1 to 5");
        }
        final byte[] data = new byte[4];
        data[0] = (byte) level;
        data[1] = (byte) (level >> 8);
        data[2] = (byte) (level >> 16);
        data[3] = (byte) (level >>> 24);
        final byte[] command = this.transport.encode(CMD_SET_SECURITY_LEVEL, data.length, data);
        // 发包收包
        final DataBuffer responseBuffer = this.transport.transfer(command, true);
        return responseBuffer.length;
    }

    /**
     * The flat 73728-byte image is split into 288 rows of 256 bytes. Row i is copied from offset i
     * << 8.
     */
    public final byte[][] getImageBytes() throws IOException {
        final byte[] image = this.downloadImage();
        final byte[][] outByte = new byte[IMAGE_HEIGHT][CHARACTER_BUFFER_SIZE];
        for (int i = 0; i < IMAGE_HEIGHT; i++) {
            for (int j = 0; j < CHARACTER_BUFFER_SIZE; j++) {
                outByte[i][j] = image[(i << 8) + j];
            }
        }
        return outByte;
    }

    /**
     * 获取图片
     * 
     * @return Bitmap
     * @throws IOException
     */
    public final Bitmap getImage() throws IOException {
        // Because downloadImage always returns 73728 bytes or throws, the empty-array branch is
        // not taken for images from the device.
        Bitmap bmp = null;
        final byte[] decodeImage = this.downloadImage();
        if (decodeImage.length != 0) {
            bmp = Bitmap.createBitmap(CHARACTER_BUFFER_SIZE, IMAGE_HEIGHT, Bitmap.Config.RGB_565);
            for (int i = 0; i < IMAGE_HEIGHT; i++) {
                for (int j = 0; j < CHARACTER_BUFFER_SIZE; j++) {
                    final int grey = decodeImage[(i << 8) + j] & 0xFF;
                    bmp.setPixel(j,
                            i,
                            0xff000000 | (grey << 16) | (grey << 8) | grey);
                }
            }
        }
        return bmp;
    }

    /**
     * 获取一个特征值
     * 
     * @return byte[]
     * @throws IOException
     */
    public final byte[] getCharacter() throws IOException {
        // The character is generated directly from the last captured image, inline rather than
        // through generateCharacter. Generation must succeed before buffer 1 is uploaded.
        byte[] ret = null;
        int result = 0;
        // 1. 生成特征，保存得到的图像到CharBuffer1
        final int bufferID = 1;
        final byte[] data = new byte[4];
        data[0] = (byte) bufferID;
        data[1] = (byte) (bufferID >> 8);
        data[2] = (byte) (bufferID >> 16);
        data[3] = (byte) (bufferID >>> 24);
        // 发包收包.
        final byte[] command = this.transport.encode(CMD_GEN_CHAR, data.length, data);
        final DataBuffer responseBuffer = this.transport.transfer(command, true);
        if (0 != responseBuffer.length) {
            throw new IOException("Generate character fail! (error code="+responseBuffer.length+")");
        }
        // The module gets a settle delay between the generate and upload commands, as in every
        // compound sequence here.
        pause(SETTLE_DELAY_MS);
        // 2. 上传特征值
        final DataBuffer uploadBuffer = this.uploadCharacter(1); // 上传Buffer1中的特征
        result = uploadBuffer.length; // 返回执行码
        final byte[] tempCharacter = uploadBuffer.getData();
        // Only the first 256 bytes of the upload are kept. A shorter reply is treated as a failure
        // even when the status is zero.
        if (result == 0 && tempCharacter.length >= FINGERPRINT_CHARACTER_LENGTH) {
            ret = new byte[FINGERPRINT_CHARACTER_LENGTH];
            System.arraycopy(tempCharacter, 0, ret, 0, ret.length);
        }
        else {
            throw new IOException("Upload character fail! (error code="+result+")");
        }
        return ret;
    }

    /**
     * Builds a template from two characters on the device and uploads it into the caller's array,
     * returning zero or the first failing step's code. The device's library is not written.
     */
    public final int generateTemplet(final byte[] character1,
                                     final byte[] character2,
                                     final byte[] templet) throws IOException {
        // The output array must hold at least 512 bytes, the maximum template size, before any
        // command is sent.
        final int size = FINGERPRINT_TEMPLET_LENGTH;
        if (templet.length < size) {
            throw new ArrayIndexOutOfBoundsException("Parameter 3 templet not be smaller than "+size+" bytes.");
        }
        // The steps run in a fixed order: character 1 to buffer 1, character 2 to buffer 2, merge,
        // then upload buffer 1. The merged template replaces buffer 1, so that buffer is the one
        // uploaded.
        int result = this.downloadCharacter(character1, 1); // 第一个特征值
        if (result != 0) {
            return result;
        }
        pause(SETTLE_DELAY_MS);
        result = this.downloadCharacter(character2, 2); // 第二个特征
        if (result != 0) {
            return result;
        }
        pause(SETTLE_DELAY_MS);
        result = this.mergeTemplet(); // 合成模版
        if (result != 0) {
            return result;
        }
        pause(SETTLE_DELAY_MS);
        final DataBuffer bufferOfTempletBytes = this.uploadCharacter(1);
        result = bufferOfTempletBytes.length;
        // The upload status is returned even when it is non-zero, after the reply bytes have been
        // copied into the template.
        System.arraycopy(bufferOfTempletBytes.getData(), 0, templet, 0, bufferOfTempletBytes.getData().length);
        return result;
    }

    /**
     * A ready-made template is sent to buffer 1 and then saved to a slot. The save runs only if
     * the download succeeded.
     */
    public final int storeTemplet(final byte[] templet, final int storeID) throws IOException {
        if (templet.length > FINGERPRINT_TEMPLET_LENGTH) {
            throw new ArrayIndexOutOfBoundsException("Templet should not exceed "+FINGERPRINT_TEMPLET_LENGTH+" bytes"); // 异常
        }
        // Slots 0 to 999 match the 1000-template library capacity.
        if ((storeID < 0) || (storeID > 999)) {
            throw new IllegalArgumentException("store id is out of range"); // 异常
        }
        int result = this.downloadCharacter(templet, 1);
        if (result == 0) {
            FingerprintReader.pause(SETTLE_DELAY_MS);
            result = this.saveTemplet(1, storeID);
        }
        return result;
    }

    /**
     * This overload stores a fresh merge of two characters instead of a finished template. Each
     * character is capped at 256 bytes here, tighter than the 512-byte limit in downloadCharacter.
     */
    public final int storeTemplet(final byte[] character1,
                                  final byte[] character2,
                                  final int storeID) throws IOException {
        if ((character1.length > CHARACTER_BUFFER_SIZE) || (character2.length > CHARACTER_BUFFER_SIZE)) {
            throw new ArrayIndexOutOfBoundsException("Each character should not exceed "+CHARACTER_BUFFER_SIZE+" bytes"); // 异常
        }
        if ((storeID < 0) || (storeID > 999)) {
            throw new IllegalArgumentException("store id is out of range"); // 异常
        }
        int result = this.downloadCharacter(character1, 1); // 第一个特征值下载到Buffer1
        if (result != 0) {
            return result;
        }
        FingerprintReader.pause(SETTLE_DELAY_MS);
        result = this.downloadCharacter(character2, 2); // 第二个特征值下载到Buffer2
        if (result != 0) {
            return result;
        }
        FingerprintReader.pause(SETTLE_DELAY_MS);
        result = this.mergeTemplet();
        if (result != 0) {
            return result;
        }
        FingerprintReader.pause(SETTLE_DELAY_MS);
        // The merge leaves the template in buffer 1, which is why buffer 1 is saved.
        result = this.saveTemplet(1, storeID); // 通过两个Buffer合成一个模版到某个ID的位置
        return result;
    }

    /**
     * Reads a library slot into buffer 1, then uploads it. The caller's array receives the bytes
     * only when the load succeeded.
     */
    public final int fetchTemplet(final int storeID, final byte[] templet) throws IOException {
        if ((storeID < 0) || (storeID > 999)) {
            throw new IllegalArgumentException("store id is out of range"); // 异常
        }
        int result = this.loadTemplet(1, storeID);
        if (result == 0) {
            FingerprintReader.pause(SETTLE_DELAY_MS);
            final DataBuffer buffer = this.uploadCharacter(1);
            result = buffer.length;
            // The whole reply is copied, so the template array must be at least as long as the
            // upload reply.
            System.arraycopy(buffer.getData(), 0, templet, 0, buffer.getData().length);
        }
        return result;
    }

    public final int deleteTemplet(final int startID, final int deleteNumber) throws IOException {
        // The range must fit inside the 1000-slot library. For example, startID 998 with count 5
        // reaches 1003 and is rejected.
        if ((deleteNumber < 0) || (startID < 0) || ((startID + deleteNumber) > FINGERPRINT_LIBRARY_CAPACITY)) {
            throw new IllegalArgumentException("Delete ID is out of range");
        }
        // The payload carries no buffer word, only the start id and the count as little-endian
        // ints.
        final byte[] data = new byte[8];
        data[0] = (byte) startID;
        data[1] = (byte) (startID >> 8);
        data[2] = (byte) (startID >> 16);
        data[3] = (byte) (startID >>> 24);
        data[4] = (byte) deleteNumber;
        data[5] = (byte) (deleteNumber >> 8);
        data[6] = (byte) (deleteNumber >> 16);
        data[7] = (byte) (deleteNumber >>> 24);
        final byte[] command = this.transport.encode(CMD_DELETE_TEMPLET, data.length, data);
        // 发包收包
        final DataBuffer responseBuffer = this.transport.transfer(command, true);
        return responseBuffer.length;
    }

    /**
     * Removes every stored template in one command and returns the module's status code.
     */
    public final int clearLibrary() throws IOException {
        final DataBuffer responseBuffer = this.transport.request(CMD_EMPTY_LIBRARY, true);
        return responseBuffer.length;
    }

    /**
     * Both characters are loaded into the two buffers before the match command compares them. The
     * first failing step's code is returned instead of a score.
     */
    public final int match(final byte[] character1, final byte[] character2) throws IOException {
        int result = this.downloadCharacter(character1, 1);
        if (0 != result) {
            return result;
        }
        pause(SETTLE_DELAY_MS);
        result = this.downloadCharacter(character2, 2);
        if (0 == result) {
            pause(SETTLE_DELAY_MS);
            result = this.getMatchScore();
        }
        return result;
    }

    /**
     * The probe goes to buffer 1, which searchRange then searches from. Range errors are thrown
     * only after the download has already run.
     */
    public final int search(final byte[] character, final int startID, final int searchNumber) throws IOException {
        int result = this.downloadCharacter(character, 1);
        if (0 == result) {
            pause(SETTLE_DELAY_MS);
            result = this.searchRange(1, startID, searchNumber);
        }
        return result;
    }
    
    /**
     * Nested so the reader is built lazily, on the first getInstance call, rather than when the
     * outer class loads.
     */
    private static final class InstanceHolder {

        private static FingerprintReader INSTANCE = new FingerprintReader();
    }
    
}
