/*
 * Turns data-element values into bytes and back, following each element's dictionary data type and
 * the format item's flags. serialize checks the index, reads one value from the FieldSDO and
 * passes it to a per-type protected writer that appends to the IBuffer. deserialize checks the
 * byte range, passes it to a per-type reader, stores the result in the FieldSDO and, for platform
 * elements, also puts it in the data pool. Numbers go out either as text (optionally EBCDIC) or as
 * big-endian binary via ByteBuffer. Float and double values are scaled by a power of ten taken
 * from the format item's decimal locale, and the reader applies the negated exponent.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.format.ISerialization;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.encode.AS400Coder;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 *  标准的序列化处理器
 **/
public class StandardSerialization implements ISerialization {
    /** POW 系数的底数 */
    protected static final double POW_UNIT = 10.0;

    /** EBCD 编码*/
    protected static final String EBCD = "EBCD";

    /**
     * 按下标 idx 序列化数据元素的值
     */
    @Override
    public void serialize(FieldSDO sdo, int idx, FormatItem item, IBuffer outBuffer, String encoding) throws BaseException {
        DataElemItem elemItem = sdo.getDataElemItem();
        // 判断数组是否越界
        if(!elemItem.isArray()){
            // A scalar element holds exactly one value, so only index 0 is accepted; any other
            // index raises 10003.
            if(idx != 0){
                throw new BaseException("10003",new Object[]{
                        "FieldSDO["+elemItem.getItemName()+"].Index["+idx+"]",idx+""});
            }
        }else{
            // For arrays the index must be below the number of stored values; e.g. with 3 values,
            // idx 3 throws 10003.
            if(idx >= sdo.get().size()){
                throw new BaseException("10003",new Object[]{
                        "FieldSDO["+elemItem.getItemName()+"].Index["+idx+"]",idx+""});
            }
        }
        Object data = sdo.get(idx);
        // 根据数据类型执行相关的处理
        switch (elemItem.getDataDict().getDataType()) {
            case SystemParameter.DSTRING:
                this.serializeStr(outBuffer,(String)data,encoding);
                break;
            case SystemParameter.DSHORT:
                // Short, int and long consult the format item's ASCII flag to choose between text
                // and binary output.
                this.serializeShort(outBuffer,(Short)data,item.isAsciiFlag(),encoding);
                break;
            case SystemParameter.DINT:
                this.serializeInt(outBuffer,(Integer)data,item.isAsciiFlag(),encoding);
                break;
            case SystemParameter.DLONG:
                this.serializeLong(outBuffer,(Long)data,item.isAsciiFlag(),encoding);
                break;
            case SystemParameter.DFLOAT:
                // The format item's decimal locale becomes the power-of-ten exponent, and the
                // dictionary's max length and decimal count limit the output.
                this.serializeFloat(outBuffer,(Float)data,item.getDecLocale(), elemItem.getDataDict().getMaxLen(), elemItem.getDataDict().getDataDec(),item.isAsciiFlag(),encoding);
                break;
            case SystemParameter.DDOUBLE:
                this.serializeDouble(outBuffer,(Double)data,item.getDecLocale(),elemItem.getDataDict().getMaxLen(), elemItem.getDataDict().getDataDec(),item.isAsciiFlag(),encoding);
                break;
            case SystemParameter.DBINARY:
                // The whole byte array is written, from offset 0 to its length.
                this.serializeByte(outBuffer,(byte[])data,0,((byte[])data).length);
                break;
            case SystemParameter.DBOOLEAN:
                // The value's toString is parsed, so only a text equal to "true" ignoring case
                // writes true; anything else writes false.
                this.serializeBoolean(outBuffer,Boolean.parseBoolean(data.toString()));
                break;
            default:
                // Every data type not listed above ends here, so overriding serializeOther is how
                // more types are supported.
                this.serializeOther(outBuffer,data,elemItem,item,encoding);
        }
    }

    /**
     * 获取系统字符集
     * @return  返回系统字符集
     **/
    protected String getSysCharset(){
        // Used whenever the caller passes a null or empty encoding; the result is the JVM's
        // file.encoding property.
        return System.getProperty("file.encoding");
    }

    /**
     * 序列化字符串处理
     * @param out       输出缓冲区
     * @param data      要输出的数据
     * @param encoding  字符集
     * @throws BaseException：
     **/
    protected void serializeStr(IBuffer out, String data, String encoding) throws BaseException {
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        if(StringTool.isNullOrEmpty(encoding)) encoding = getSysCharset();
        // EBCD is matched ignoring case and sent to AS400Coder; any other name goes to
        // String.getBytes, and an unknown charset name becomes BaseException 10007.
        if (encoding.equalsIgnoreCase(EBCD)) {
            AS400Coder coder = new AS400Coder();
            byte[] bytes = coder.toEbcdic(data);
            out.write(bytes);
        } else {
            try {
                out.write(data.getBytes(encoding));
            } catch (UnsupportedEncodingException e){
                throw new BaseException("10007",e,new Object[]{encoding});
            }
        }
    }

    /**
     * 序列化短整型处理
     * @param out       输出缓冲区
     * @param data      要输出的数据
     * @param isAscii   是否是ASCII码方式
     * @param encoding  字符集
     * @throws BaseException：
     **/
    protected void serializeShort(IBuffer out, Short data, boolean isAscii, String encoding) throws BaseException{
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        byte[] bytes;
        if(isAscii){
            if(StringTool.isNullOrEmpty(encoding)) encoding = getSysCharset();
            // Text mode writes the decimal digits; outside EBCD the bytes come from the platform
            // default charset, not from the encoding argument.
            bytes = encoding.equalsIgnoreCase(EBCD) ? new AS400Coder().toEbcdic(data.toString()) :  data.toString().getBytes();
            out.write(bytes);
        }else{
            // The buffer is larger than needed; position after putShort is 2, so exactly 2
            // big-endian bytes are copied, e.g. 258 becomes 0x01 0x02.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putShort(data);
            bytes = new byte[buffer.position()];
            buffer.position(0);
            buffer.get(bytes,0,bytes.length);
            out.write(bytes);
        }
    }

    /**
     * 序列化整型处理
     * @param out       输出缓冲区
     * @param data      要输出的数据
     * @param isAscii   是否是ASCII码方式
     * @param encoding  字符集
     * @throws BaseException：
     **/
    protected void serializeInt(IBuffer out, Integer data, boolean isAscii, String encoding) throws BaseException{
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        byte[] bytes;
        if(isAscii){
            if(StringTool.isNullOrEmpty(encoding)) encoding = getSysCharset();
            bytes =encoding.equalsIgnoreCase(EBCD) ? new AS400Coder().toEbcdic(data.toString()) : data.toString().getBytes();
            out.write(bytes);
        }else{
            // Position after putInt is 4, so 4 big-endian bytes are written, e.g. 1 gives 00 00 00
            // 01.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putInt(data);
            bytes = new byte[buffer.position()];
            buffer.position(0);
            buffer.get(bytes,0,bytes.length);
            out.write(bytes);
        }
    }

    /**
     * 序列化整长整型处理
     * @param out       输出缓冲区
     * @param data      要输出的数据
     * @param isAscii   是否是ASCII码方式
     * @param encoding  字符集
     * @throws BaseException：
     **/
    protected void serializeLong(IBuffer out, Long data, boolean isAscii, String encoding) throws BaseException{
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        byte[] bytes;

        if(isAscii){
            if(StringTool.isNullOrEmpty(encoding)) encoding = getSysCharset();
            bytes = encoding.equalsIgnoreCase(EBCD) ? new AS400Coder().toEbcdic(data.toString()) :  data.toString().getBytes();
            out.write(bytes);
        }else{
            // putLong fills the whole 8-byte buffer, so all 8 bytes are written in big-endian
            // order.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putLong(data);
            bytes = new byte[buffer.position()];
            buffer.position(0);
            buffer.get(bytes,0,bytes.length);
            out.write(bytes);
        }
    }

    /**
     * 序列化浮点型处理
     * @param out       输出缓冲区
     * @param data      要输出的数据
     * @param len       数据长度
     * @param decLen    小数位长度
     * @param pow       POW 系数
     * @param isAscii   是否是ASCII码方式
     * @param encoding  字符集
     * @throws BaseException：
     **/
    protected void serializeFloat(IBuffer out, Float data, int pow, int len, int decLen, boolean isAscii, String encoding) throws BaseException{
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        // A positive decimal count needs at least two more characters of room than decLen; e.g.
        // decLen 3 with len 4 fails because 5 > 4. A len or decLen of 0 or less skips this check.
        if((len > 0)&&(decLen>0)&&((decLen+2)>len)){
            throw new BaseException("10002",new Object[]{decLen+"+2",len+""});
        }

        // Scales by 10^pow before formatting; e.g. pow 2 turns 12.345 into 1234.5. The product is
        // computed in double and narrowed back to float.
        if(pow != 0){
            double p = Math.pow(POW_UNIT,pow);
            data=Double.valueOf(data * p).floatValue();
        }

        byte[] bytes = null;
        if(isAscii){
            DecimalFormat format = new DecimalFormat();
            // decLen 0 gives pattern "0", which rounds to an integer with DecimalFormat's default
            // half-even mode, so 1234.5 prints "1234". A negative decLen keeps DecimalFormat's
            // default pattern for the default locale.
            if(decLen>=0){
                if(decLen == 0){
                    format.applyPattern("0");
                }else{
                    // Builds a pattern with exactly decLen fraction digits: decLen 3 gives
                    // "0.000", so 1234.5 prints as "1234.500".
                    format.applyPattern(String.format("0.%0"+decLen+"d", 0));
                }
            }

            if(StringTool.isNullOrEmpty(encoding)) encoding = getSysCharset();
            // Outside EBCD the formatted text is encoded with the platform default charset.
            bytes = encoding.equalsIgnoreCase(EBCD) ? new AS400Coder().toEbcdic(format.format(data)) :  format.format(data).getBytes();
        }else{
            // Binary mode writes the 4 big-endian bytes of the scaled float; the ASCII pattern and
            // decLen play no part here.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putFloat(data);
            bytes = new byte[buffer.position()];
            buffer.position(0);
            buffer.get(bytes,0,bytes.length);
        }
        // The final byte count, text or binary, must fit len; e.g. "1234.50" is 7 bytes and fails
        // for len 6. A len of 0 or less means no limit.
        if((len > 0)&&(bytes.length > len)){
            throw new BaseException("10002",new Object[]{bytes.length,len+""});
        }

        out.write(bytes);
    }

    /**
     * 序列化浮点型处理
     * @param out       输出缓冲区
     * @param data      要输出的数据
     * @param len       数据长度
     * @param decLen    小数位长度
     * @param pow       POW 系数
     * @param isAscii   是否是ASCII码方式
     * @param encoding  字符集
     * @throws BaseException：
     **/
    protected void serializeDouble(IBuffer out, Double data, int pow, int len, int decLen, boolean isAscii, String encoding) throws  BaseException{
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        // Same room rule as the float writer: decLen + 2 must not exceed a positive len.
        if((len > 0)&&(decLen>0)&&((decLen+2)>len)){
            throw new BaseException("10002",new Object[]{decLen+"+2",len+""});
        }

        if(pow != 0){
            double p = Math.pow(POW_UNIT,pow);
            // Scaling stays in double precision here, e.g. pow -1 turns 25.0 into 2.5.
            data = data * p;
        }

        byte[] bytes = null;
        if(isAscii){
            DecimalFormat format = new DecimalFormat();
            if(decLen>=0){
                if(decLen == 0){
                    format.applyPattern("0");
                }else{
                    format.applyPattern(String.format("0.%0"+decLen+"d",0));
                }
            }
            // The text is first encoded with the platform default charset; for EBCD those bytes
            // are decoded back to a String with the same default and then converted by AS400Coder.
            bytes = format.format(data).getBytes();
            if(StringTool.isNullOrEmpty(encoding)) encoding = getSysCharset();
            if (encoding.equalsIgnoreCase(EBCD)) {
                bytes = (new AS400Coder()).toEbcdic(new String(bytes));
            }
        }else{
            // Binary mode writes all 8 big-endian bytes, so a positive len below 8 makes the check
            // below throw.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.putDouble(data);
            bytes = new byte[buffer.position()];
            buffer.position(0);
            buffer.get(bytes,0,bytes.length);
        }
        if((len > 0)&&(bytes.length > len)){
            throw new BaseException("10002",new Object[]{bytes.length,len});
        }

        out.write(bytes);
    }

    /**
     * 序列化字节数组处理
     * @param out       输出缓冲区
     * @param data      要输出的数据
     * @param offset    偏移量
     * @param size      大小
     * @throws BaseException：
     **/
    protected void serializeByte(IBuffer out, byte[] data, int offset, int size) throws BaseException{
        // offset and size go straight to IBuffer.write; serialize passes offset 0 and the full
        // array length.
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        out.write(data,offset,size);
    }

    /**
     * 序列化布尔类型处理
     * @param out       输出缓冲区
     * @param data      要输出的数据
     **/
    protected void serializeBoolean(IBuffer out,Boolean data) throws BaseException{
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        // Writes the text "true" or "false" as default-charset bytes, 4 or 5 bytes long.
        out.write(data.toString().getBytes());
    }


    /**
     * 序列化处理其它不支持的类型
     *
     * @param out 输出缓冲区
     * @param data 要输出的数据
     * @param dataElemItem 数据元素
     * @param item 序列化访问对象
     * @param encoding: 字符集
     * @throws BaseException：
     **/
    protected void serializeOther(IBuffer out, Object data, DataElemItem dataElemItem, FormatItem item, String encoding) throws BaseException {
        // Default for types serialize does not handle: BaseException 10004 names the dictionary
        // and the unexpected type.
        throw new BaseException("10004",new Object[]{"DATADICT["+dataElemItem.getDataDict().getName()+"].DataType","unexpect data type ["+ dataElemItem.getDataDict().getDataType()+"]"});
    }

    /**
     * 从 data 的 offset 处取 length 个字节反序列化到数据元素中，
     * 平台元素同时写入 groupId 对应的格式数据区
     */
    @Override
    public void deserialize(FieldSDO sdo, FormatItem item, byte[] data, int offset, int length, String encoding,int groupId) throws BaseException {
        Object value = null;
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        // The whole window is checked before any reader runs; e.g. offset 6 and length 5 on a
        // 10-byte array fail because 11 > 10.
        if((offset < 0) || (length < 0) || ((offset+length) > data.length)){
            throw new BaseException("10002",new Object[]{offset+"+"+length,""+data.length});
        }
        // Without a data element or dictionary no typed decoding happens and sdo.set is not
        // called.
        if(null != sdo.getDataElemItem() && null != sdo.getDataElemItem().getDataDict()){
            // 根据数据类型执行相关的处理
            switch(sdo.getDataElemItem().getDataDict().getDataType()){
                case SystemParameter.DSTRING:
                    value = this.deserializeStr(data, offset, length,encoding);
                    break;
                case SystemParameter.DSHORT:
                    value = this.deserializeShort(data, offset, length, item.isAsciiFlag(),encoding);
                    break;
                case SystemParameter.DINT:
                    value = this.deserializeInt(data, offset, length, item.isAsciiFlag(),encoding);
                    break;
                case SystemParameter.DLONG:
                    // The long reader receives no encoding argument; its text is decoded with the
                    // platform default charset.
                    value = this.deserializeLong(data, offset, length, item.isAsciiFlag());
                    break;
                case SystemParameter.DFLOAT:
                    // The exponent is negated so reading undoes the scaling done by
                    // serializeFloat; with decLocale 2, text "1234.5" is read back as 12.345.
                    value = this.deserializeFloat(data, offset, length,-item.getDecLocale(),item.isAsciiFlag(),encoding);
                    break;
                case SystemParameter.DDOUBLE:
                    // In text mode the trimmed field may not be longer than the dictionary max
                    // length; e.g. max 8 and "123456.789" (10 characters) throws 10142.
                    if(sdo.getDataElemItem().getDataDict().getMaxLen() < StringTool.trim(new String(data,offset,length)).length() && item.isAsciiFlag()) {
                        throw new BaseException("10142",new Object[]{item.getElemName(),new String(data,offset,length),sdo.getDataElemItem().getDataDict().getMaxLen()});
                    }
                    value = this.deserializeDouble(data, offset, length,-item.getDecLocale(),item.isAsciiFlag(),encoding);
                    break;
                case SystemParameter.DBINARY:
                    value = this.deserializeByte(data, offset, length);
                    break;
                case SystemParameter.DBOOLEAN:
                    value = this.deserializeBoolean(data,offset,length,encoding);
                    break;
                default:
                    value = this.deserializeOther(data, offset, length,sdo.getDataElemItem(),item,encoding);
            }
            sdo.set(value);
            // Platform elements are also put in the data pool for the current transaction id,
            // under __GDTA_FORMAT indexed by groupId plus the element's type name, e.g. group 1
            // gives "__GDTA_FORMAT[1].typeName".
            if(item.isPlatElemFlag()){
                EPOper.put(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT["+groupId+"]."+sdo.getDataElemItem().getTypeName(), value);
            }
        }else{
            value = this.deserializeByte(data, offset, length);
        }
    }

    /**
     * 反序列化字符串处理
     * @param data    数据
     * @param offset  偏移量
     * @param size    截取的大小
     * @param encoding: 字符集
     * @return  返回解析出来的字符串数据
     * @throws BaseException：
     **/
    protected String deserializeStr(byte[] data, int offset, int size,String encoding) throws BaseException{
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        // Out-of-range slices raise 10003 here, while deserialize raises 10002 for the same
        // condition.
        if((offset < 0) || (size < 0) || ((offset+size) > data.length)){
            throw new BaseException("10003",new Object[]{"offset["+offset+"],length["+size+"],max["+data.length+"]"});
        }
        if(StringTool.isNullOrEmpty(encoding)) encoding = getSysCharset();
        if (encoding.equalsIgnoreCase(EBCD)) {

            DtaInfo dtaInfo = DtaInfo.getInstance();
            DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
            dta.getEbcdicGbkTool();
            // EBCD text is converted by AS400Coder.toGbk on a copy of just the slice.
            AS400Coder coder = new AS400Coder();
            return coder.toGbk(Arrays.copyOfRange(data, offset, offset + size));
        } else {
            try {
                // Other names decode through String; an unknown charset name becomes 10007.
                return new String(data,offset,size,encoding);
            } catch (UnsupportedEncodingException e){
                throw new BaseException("10007",e,new Object[]{encoding});
            }
        }
    }

    /**
     * 反序列化短整型处理
     * @param data    数据
     * @param offset  偏移量
     * @param size    截取的大小
     * @param isAscii 是否字符方式
     * @param encoding     字符集
     * @return  返回解析出来的短整型数据
     * @throws BaseException：
     **/
    protected Short deserializeShort(byte[] data, int offset, int size, boolean isAscii, String encoding) throws BaseException{
        Short value = null;
        // A zero or negative size is rejected before parsing; offset is not checked here, the
        // caller deserialize does that.
        if(size<= 0) throw new BaseException("10001",new Object[]{"data.size"});
        if(isAscii){
            String text = new String(data,offset,size);
            // EBCD digits go through AS400Coder.stringToNumber before parsing; a null encoding
            // skips this branch.
            if(encoding != null && encoding.equalsIgnoreCase(EBCD)){
                AS400Coder coder = new AS400Coder();
                text = coder.stringToNumber(Arrays.copyOfRange(data, offset, offset + size));
                value = Short.valueOf(text);
            }else {
                // The slice is parsed untrimmed in the default charset, so padding such as " 12"
                // makes Short.valueOf throw NumberFormatException.
                value = Short.valueOf(new String(data,offset,size));
            }
        }else{
            // wrap positions the view at offset and getShort reads 2 big-endian bytes; later bytes
            // are ignored, and a size below 2 throws BufferUnderflowException.
            ByteBuffer buffer = ByteBuffer.wrap(data,offset,size);
            value = new Short(buffer.getShort());
        }
        return value;
    }

    /**
     * 反序列化整型处理
     * @param data    数据
     * @param offset  偏移量
     * @param size    截取的大小
     * @param isAscii 是否字符方式
     * @param encoding     字符集
     * @return  返回解析出来的整型数据
     * @throws BaseException：
     **/
    protected Integer deserializeInt(byte[] data, int offset, int size,boolean isAscii,String encoding) throws BaseException{
        Integer value = null;
        if(size<= 0) throw new BaseException("10001",new Object[]{"data.size"});
        if(isAscii){
            String text = new String(data,offset,size);
            if(encoding != null && encoding.equalsIgnoreCase(EBCD)){
                AS400Coder coder = new AS400Coder();
                text = coder.stringToNumber(Arrays.copyOfRange(data, offset, offset + size));
                value = Integer.valueOf(text);
            }else {
                // Unlike the short reader this path trims before parsing, so "  42 " yields 42.
                value = Integer.valueOf(new String(data,offset,size).trim());
            }
        }else{
            // Reads 4 big-endian bytes from offset; a size of 3 or less throws
            // BufferUnderflowException.
            ByteBuffer buffer = ByteBuffer.wrap(data,offset,size);
            value = new Integer(buffer.getInt());
        }
        return value;
    }

    /**
     * 反序列化长整型处理
     * @param data    数据
     * @param offset  偏移量
     * @param size    截取的大小
     * @param isAscii 是否字符方式
     * @return  返回解析出来的长整型数据
     * @throws BaseException：
     **/
    protected Long deserializeLong(byte[] data, int offset, int size, boolean isAscii) throws BaseException{
        Long value = null;
        if(size<= 0) throw new BaseException("10001",new Object[]{"data.size"});
        if(isAscii){
            // Text is parsed untrimmed and without any EBCD handling.
            value = Long.valueOf(new String(data,offset,size));
        }else{
            // Needs at least 8 bytes; only the first 8 of the slice are read.
            ByteBuffer buffer = ByteBuffer.wrap(data,offset,size);
            value = new Long(buffer.getLong());
        }
        return value;
    }

    /**
     * 反序列化浮点型处理
     * @param data    数据
     * @param offset  偏移量
     * @param size    截取的大小
     * @param pow     POW 系数
     * @param isAscii 是否字符方式
     * @param encoding     字符集
     * @return  返回解析出来的浮点型数据
     * @throws BaseException：
     **/
    protected Float deserializeFloat(byte[] data, int offset, int size, int pow, boolean isAscii, String encoding) throws BaseException{
        Float value = null;
        if(size<= 0) throw new BaseException("10001",new Object[]{"data.size"});
        if(isAscii){
            String text = new String(data,offset,size);
            if(encoding != null && encoding.equalsIgnoreCase(EBCD)){
                AS400Coder coder = new AS400Coder();
                text = coder.stringToNumber(Arrays.copyOfRange(data, offset, offset + size));
            }
            // Float.valueOf ignores leading and trailing whitespace, so space padding is accepted
            // here.
            value = Float.valueOf(text);
        }else{
            ByteBuffer buffer = ByteBuffer.wrap(data,offset,size);
            // Binary mode reads 4 big-endian bytes from offset.
            value = buffer.getFloat();
        }
        // Applies the exponent passed by deserialize (the negated decimal locale); e.g. pow -2
        // turns 1234.5 into 12.345, computed in double then narrowed to float.
        if(pow != 0){
            double p = Math.pow(POW_UNIT,pow);
            value = Double.valueOf(value * p).floatValue();
        }

        return value;
    }

    /**
     * 反序列化浮点型处理
     * @param data    数据
     * @param offset  偏移量
     * @param size    截取的大小
     * @param pow     POW 系数
     * @param isAscii 是否字符方式
     * @param encoding     字符集
     * @return  返回解析出来的浮点型数据
     * @throws BaseException：
     **/
    protected Double deserializeDouble(byte[] data, int offset, int size, int pow, boolean isAscii, String encoding) throws BaseException{
        Double value = null;
        if(size<= 0) throw new BaseException("10001",new Object[]{"data.size"});

        if(isAscii){
            String text = new String(data,offset,size);
            if(encoding != null && encoding.equalsIgnoreCase(EBCD)){
                AS400Coder coder = new AS400Coder();
                text = coder.stringToNumber(Arrays.copyOfRange(data, offset, offset + size));
            }
            // Double.valueOf also accepts surrounding whitespace.
            value = Double.valueOf(text);
        }else{
            ByteBuffer buffer = ByteBuffer.wrap(data,offset,size);
            // Binary mode reads 8 big-endian bytes from offset.
            value = buffer.getDouble();
        }

        // Multiplies by 10^pow in double precision, e.g. pow -3 turns 5000.0 into 5.0.
        if(pow != 0){
            double p = Math.pow(POW_UNIT,pow);
            value = value * p;
        }
        return value;
    }

    /**
     * 反序列化字节数组处理
     * @param data    数据
     * @param offset  偏移量
     * @param size    截取的大小
     * @return  返回解析出来的字节数组数据
     * @throws BaseException：
     **/
    protected byte[] deserializeByte(byte[] data, int offset, int size) throws BaseException{
        // Returns a new array holding the slice, so later changes to data do not reach it;
        // System.arraycopy throws IndexOutOfBoundsException for an out-of-range slice.
        byte[] value = new byte[size];
        System.arraycopy(data,offset,value,0,size);
        return value;
    }

    /**
     * 反序列化布尔类型处理
     * @param data    数据
     * @param offset  偏移量
     * @param size    截取的大小
     * @return  返回解析出来的布尔类型数据
     * @throws BaseException：
     **/
    protected Boolean deserializeBoolean(byte[] data,int offset, int size,String encoding) throws  BaseException{
        if(data == null){
            throw new BaseException("10001",new Object[]{"data"});
        }
        if((offset < 0) || (size < 0) || ((offset+size) > data.length)){
            throw new BaseException("10003",new Object[]{"offset["+offset+"],length["+size+"],max["+data.length+"]"});
        }
        // Decoded with the default charset; only "true" in any letter case gives true, so a padded
        // "true " or "1" gives false.
        String str = new String(data,offset,size);
        return Boolean.parseBoolean(str);
    }

    /**
     * 反序列化其它不支持的类型
     * @param data    数据
     * @param offset  偏移量
     * @param size    截取的大小
     * @param dataElemItem 数据元项
     * @param item 序列化访问对象
     * @param encoding     字符集
     * @return  返回解析出来的数据元素值对象
     * @throws BaseException：
     **/
    protected Object deserializeOther(byte[] data, int offset, int size,DataElemItem dataElemItem,FormatItem item,String encoding) throws BaseException{
        // Default for types deserialize does not handle, raising the same 10004 error as
        // serializeOther.
        throw new BaseException("10004",new Object[]{"DATADICT["+dataElemItem.getDataDict().getName()+"].DataType","unexpect data type ["+ dataElemItem.getDataDict().getDataType()+"]"});
    }
}
