package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Resource pack. The header is one key byte, an unsigned short count plus the key, then one int
 * offset per entry plus key*i. Every data byte has the key added. Entry i spans offsets[i] to
 * offsets[i+1], so the last offset only marks the end of the data.
 */
public final class BinResource {
    // 资源名称
    private String resourceName;
    // 资源文件项数（资源文件中的项目数量）
    private int resourceCount = 0;
    // 缓冲区项数（缓冲区中的项目数量）
    private int bufferCount = 0;
    // 原始二进制数据存储
    public byte[] rawData;
    // 偏移量数组，用于记录每个资源项在 rawData 中的起始位置
    private int[] offsets;
    // 当前加载的图像对象
    public Image image;
    // 数据输入流，用于顺序读取
    private DataInputStream stream;
    // 当前正在访问的资源索引
    private int currentIndex;
    // 解密密钥，数据按字节减去该值
    private int xorKey = 0;
    // 缓存的大小（最大缓存项数）
    private short cacheSize = 0;
    // 缓存的图像数组
    private Image[] imageCache;
    // 缓存键数组，存储每个缓存项对应的资源索引
    private short[] cacheKeys;
    // 缓存顺序记录数组，用于实现 LRU（最近最少使用）算法
    private short[] cacheOrder;
    // 缓存标志数组，记录每个缓存项的风格类型
    private byte[] cacheFlags;
    // 缓存尺寸数组，记录每个缓存项的尺寸缩放比例
    private int[] cacheSizes;
    /**
     * 构造函数，用于需要缓存和缓冲区的资源
     */
    public BinResource(String resourceName, int bufferCount, int cacheSize) throws IOException {
        this.resourceName = resourceName;
        this.bufferCount = bufferCount;
        // The cache size is kept as a short because cache order values are shorts.
        this.cacheSize = (short) cacheSize;
        // 打开资源文件的输入流
        this.stream = new DataInputStream("".getClass()
            .getResourceAsStream(new StringBuffer().append("/")
            .append(resourceName).toString()));
        // 从文件中读取文件头信息
        this.readHeader();
        RequestDispatcher.logTagLevel("Open", new StringBuffer()
            .append("Bin Files ").append(resourceName)
            .append(" OK").toString(), (byte) 1);
    }
    /**
     * 构造函数，用于只需要缓冲区的资源
     */
    public BinResource(String resourceName) throws IOException {
        this.resourceName = resourceName;
        this.bufferCount = 0;
        this.cacheSize = 0;
        this.stream = new DataInputStream("".getClass()
            .getResourceAsStream(new StringBuffer().append("/")
            .append(resourceName).toString()));
        this.readHeader();
        // The last offset equals the total data length, so this loads every entry. The stream is
        // then closed, and all reads come from rawData.
        this.readRawData(this.offsets[this.resourceCount - 1]);
        this.currentIndex = 0;
        this.stream.close();
        RequestDispatcher.logTagLevel("Open", new StringBuffer()
            .append("Bin Files ").append(resourceName)
            .append(" OK").toString(), (byte) 1);
    }
    /**
     * 获取指定索引的资源偏移量
     */
    public final int getOffset(int resourceIndex) {
        if (resourceIndex >= 0 && resourceIndex < this.resourceCount) {
            return this.offsets[resourceIndex];
        }
        return -1;
    }
    /**
     * 释放所有分配的资源
     */
    public final void release() {
        this.clearCache();
        this.rawData = null;
        this.offsets = null;
    }
    /**
     * 从文件中读取文件头信息
     */
    private void readHeader() throws IOException {
        this.currentIndex = 0;
        // 读取解密密钥
        this.xorKey = this.stream.readUnsignedByte();
        // 读取资源总数
        this.resourceCount = this.stream.readUnsignedShort() - this.xorKey;
        RequestDispatcher.logValue("numResource", this.resourceCount, (byte) 1);
        // 初始化偏移量数组
        this.offsets = new int[this.resourceCount];
        // 读取偏移量并还原
        for (int i = 0; i < this.resourceCount; ++i) {
            // Example: key 5, i = 3 and a stored value of 115 give offset 100.
            this.offsets[i] = this.stream.readInt() - this.xorKey * i;
        }
        // 如果没有缓冲区需求，直接返回
        if (this.bufferCount <= 0) {
            return;
        }
        // Buffers entries 0 to bufferCount-1, which requires bufferCount < resourceCount. Offsets
        // are relative to the data start, so offsets[bufferCount] is their combined length.
        this.readRawData(this.offsets[this.bufferCount]);
        // 如果需要缓存，初始化缓存相关结构
        if (this.cacheSize > 0) {
            this.imageCache = new Image[this.cacheSize];
            this.cacheKeys = new short[this.cacheSize];
            this.cacheOrder = new short[this.cacheSize];
            this.cacheFlags = new byte[this.cacheSize];
            this.cacheSizes = new int[this.cacheSize];
            this.clearCache();
        }
        // The stream is now positioned at entry bufferCount, so readImage can continue from there
        // in order.
        this.currentIndex = this.bufferCount;
    }
    /**
     * 分配并读取缓冲区数据，并对其进行解密
     */
    private void readRawData(int length) throws IOException {
        this.rawData = new byte[length];
        this.stream.readFully(this.rawData);
        for (int i = 0; i < this.rawData.length; ++i) {
            // Byte subtraction wraps modulo 256.
            this.rawData[i] -= this.xorKey;
        }
    }
    /**
     * Reopens the file and skips the header (3 bytes plus 4 per offset) and the earlier entries.
     * Example: 10 entries and offsets[index] = 500 give a skip of 543.
     */
    public final DataInputStream openStream(int index) throws IOException {
        closeStream();
        stream = new DataInputStream("".getClass()
            .getResourceAsStream(new StringBuffer().append("/")
            .append(resourceName).toString()));
        // 跳过文件头：密钥 1 字节、数量 2 字节、偏移表
        stream.skip((resourceCount << 2) + 3 
            + offsets[index]);
        currentIndex = index;
        return stream;
    }
    /**
     * Any close failure is swallowed, including a null stream, so this may be called repeatedly.
     */
    public final void closeStream() {
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
    }
    /**
     * Reads entry currentIndex from the open stream, then always advances. An empty entry reads no
     * bytes and yields null. Requires currentIndex + 1 < resourceCount.
     */
    public final Image readImage() {
        try {
            RequestDispatcher.logValue("loadImageFromRawData", currentIndex,
                (byte) 1);
            Image image = null;
            int length;
            if ((length = offsets[currentIndex + 1] - offsets[currentIndex]) > 0) {
                byte[] data = new byte[length];
                stream.readFully(data);
                int i;
                for (i = 0; i < data.length; ++i) {
                    data[i] -= xorKey;
                }
                image = Image.createImage(data, 0, data.length);
            }
            ++currentIndex;
            return image;
        } catch (Throwable thrown) {
            // Checked IOExceptions pass through without being declared.
            throw rethrow(thrown);
        }
    }
    /**
     * 清空所有缓存
     */
    public final void clearCache() {
        // Orders reset to 0..n-1, so slot 0 is evicted first. Key -1 never matches a non-negative
        // index.
        this.image = null;
        for (short i = 0; i < this.cacheSize; ++i) {
            this.cacheKeys[i] = -1;
            this.cacheOrder[i] = i;
            this.cacheFlags[i] = (byte) -1;
            this.cacheSizes[i] = -1;
            this.imageCache[i] = null;
        }
    }
    /**
     * 获取指定索引的图像，应用指定风格，使用默认尺寸（100%）
     */
    public final Image getImage(int resourceIndex, byte style) {
        return this.getImage(resourceIndex, style, 100);
    }
    /**
     * 获取指定索引的图像
     */
    public final Image getImage(int resourceIndex) {
        return this.getImage(resourceIndex, (byte) -1, 100);
    }
    /**
     * 获取指定索引的图像，支持缓存
     */
    public Image getImage(int resourceIndex, byte style, int size) {
        this.image = null;
        if (this.cacheSize > 0) {
            short cacheIndex;
            for (cacheIndex = 0; cacheIndex < this.cacheSize; ++cacheIndex) {
                if (this.cacheKeys[cacheIndex] == resourceIndex
                    && this.cacheFlags[cacheIndex] == style
                    && this.cacheSizes[cacheIndex] == size) {
                    break;
                }
            }
            // On a miss, the slot with order 0 (least recently used) is replaced.
            if (cacheIndex == this.cacheSize) {
                short oldestIndex = 0;
                // The orders always form a permutation of 0..n-1, so an order-0 slot is always
                // found.
                for (short j = 0; j < this.cacheSize; ++j) {
                    if (this.cacheOrder[j] == 0) {
                        oldestIndex = j;
                        break;
                    }
                }
                cacheIndex = oldestIndex;
                this.imageCache[cacheIndex] = this.createRawImage(resourceIndex, style,
                    size);
                this.cacheKeys[cacheIndex] = (short) resourceIndex;
                this.cacheFlags[cacheIndex] = style;
                this.cacheSizes[cacheIndex] = size;
            }
            // Moves this slot to order n-1 and shifts the higher ones down. Example with n = 3 and
            // orders [0,1,2]: a hit on slot 0 gives [2,0,1].
            short orderValue = this.cacheOrder[cacheIndex];
            this.cacheOrder[cacheIndex] = this.cacheSize;
            for (short i = 0; i < this.cacheSize; ++i) {
                if (this.cacheOrder[i] > orderValue) {
                    --this.cacheOrder[i];
                }
            }
            // The result is also left in the image field; callers such as DonghuaAnimator draw
            // from that field.
            this.image = this.imageCache[cacheIndex];
        } else {
            this.image = this.createRawImage(resourceIndex, style, size);
        }
        return this.image;
    }
    /**
     * 创建原始图像（内部方法）
     */
    private Image createRawImage(int resourceIndex, byte style, int size) {
        Image image = null;
        try {
            int startOffset = this.offsets[resourceIndex];
            int length;
            if ((length = this.offsets[resourceIndex + 1]
                - this.offsets[resourceIndex]) == 0) {
                return null;
            }
            if (style < 0) {
                image = Image.createImage(this.rawData, startOffset, length);
            } else {
                byte[] imageData = new byte[length];
                System.arraycopy(this.rawData, startOffset, imageData, 0,
                    length);
                if (style == 100) {
                    image = SpriteBank.makeGrayImage(imageData);
                } else {
                    switch (GameCanvas.palettes[style].status) {
                     case 0:
                        image = SpriteBank.replaceColor(imageData,
                            0, 0);
                        break;
                     case 1:
                        image = SpriteBank.recolorPalette(
                            imageData, GameCanvas.palettes[style]
                                .fromColors, GameCanvas.palettes[style]
                                .toColors);
                        break;
                     case 2:
                        image = SpriteBank.recolor(imageData, 0);
                        break;
                    } 
                }
            } 
            // A size of 100 means no scaling.
            if (size != 100) {
                image = FrameDrawer.scaleImage(image, size);
            }
        } catch (Exception e) {
            RequestDispatcher.logTagLevel(new StringBuffer().append("ERR ")
                .append(resourceName).toString(), new StringBuffer()
                .append("createRawTemp @ ").append(resourceIndex)
                .toString(), (byte) 3);
        } 
        return image;
    }
    /**
     * 不声明地重新抛出受检异常
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
