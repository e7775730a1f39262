package com.seltaza.starring.struct.format;

import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.sign.Sign;
import com.seltaza.starring.struct.sign.SignItem;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Message format definition: header attributes, expressions, an ordered list of FormatItem entries
 * and a list of platform element mappings. For sign formats with a static bitmap, setStaticMap
 * also fills two 64-bit maps, mapA and mapB.
 */
public class Format implements Serializable, Cloneable,IResData  {
	/**
	 * Field serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
    /** 格式名称 */
    private String fmtName;
    /** 格式描述 */
    private String fmtDesc;
    /** IO类型 */
    private int iOType = 0;
    /** 压缩标识 */
    private boolean compress = false;
    /** 格式类型 */
    private int fmtType;
    /** 签名式名称 */
    private String signName;
    /** 位图类型 */
    private int bitMapType;
    /** 变长标识 */
    private boolean varityLen = false;
    /** 长度域字节数 */
    private int lengthBytes;
    /** 长度域分隔符 */
    private String lengthDlmt;
    /** 文件报文格式类型 */
    private String fileFmtType;
    /** 编码 */
    private String encoding;
    /** 注释 */
    private String comment;
    /** xmlType */
    private int xmlType;
    /** 元素名称 */
    private String elemName;
    /** 文件名称 */
    private String filename;
    /** 文件路径 */
    private String filePath;
    /** 长度解析表达式 */
    private String lengthParseExpr;
    /** 长度构造表达式 */
    private String lengthBuildExpr;
    /** 解析表达式 */
    private String parseExpr;
    /** 构造表达式 */
    private String buildExpr;
    /** FormatItemTab列表 */
    private ArrayList<FormatItem> itemList = new ArrayList<FormatItem>();
    /** 平台报文元素影射Tab列表 */
    private ArrayList<PlatElemMapItem> dataMapList = new ArrayList<PlatElemMapItem>();
    /** MapA*/
    private byte[] mapA;
    /** MapB*/
    private byte[] mapB;
    /** YES */
    public static final String YES = "yes";
    /** NO */
    public static final String NO = "no";
    
    /** 模板所在文件 */
    private String sourceFile = "";
    
    /** 报文所属节点类型名称 */
    private String nodeClassName = "未分类";
    /** 报文所属节点类型描述  */
    private String nodeClassDesc = "未分类";
    
    
    /**
     * 获取 dataMapList 的值
     * @return Returns the dataMapList.
     */
    public ArrayList<PlatElemMapItem> getDataMapList() {
        // Returns the live list, so caller changes show in this format and in toXML.
        return dataMapList;
    }
    
	/**
	 * The array is returned and stored as is, not copied, so the bits from setStaticMap can be
	 * changed through it.
	 */
	public byte[] getMapA() {
		return mapA;
	}
	public void setMapA(byte[] mapA) {
		this.mapA = mapA;
	}
	public byte[] getMapB() {
		return mapB;
	}
	public void setMapB(byte[] mapB) {
		this.mapB = mapB;
	}
    /**
     * 设置 dataMapList 的值
     * @param dataMapList The dataMapList to set.
     */
    public void setDataMapList(ArrayList<PlatElemMapItem> dataMapList) {
        this.dataMapList = dataMapList;
    }
    /**
     * @see com.seltaza.starring.struct.IResData#getName()
     */
    public String getName() {
        return fmtName;
    }

	/**
     * @see com.seltaza.starring.struct.IResData#print()
     */
    public void print() {
        System.out.println("----Format:" + getName() + "----");
        System.out.println("FmtName:" + fmtName);
        System.out.println("FmtDesc:" + fmtDesc);
        System.out.println("IOType:" + iOType);
        System.out.println("Compress:" + compress);
        System.out.println("FmtType:" + fmtType);
        System.out.println("SignName:" + signName);
        System.out.println("BitMapType:" + bitMapType);
        System.out.println("VarityLen:" + varityLen);
        System.out.println("LengthBytes:" + lengthBytes);
        System.out.println("LengthDlmt:" + lengthDlmt);
        System.out.println("FileFmtType:" + fileFmtType);
        System.out.println("Encoding:" + encoding);
        System.out.println("Comment:" + comment);
        System.out.println("xmlType:" + xmlType);
        System.out.println("ElemName:" + elemName);
        System.out.println("Filename:" + filename);
        System.out.println("FilePath:" + filePath);
        System.out.println("LengthParseExpr" + lengthParseExpr);
        System.out.println("LengthBuildExpr" + lengthBuildExpr);
        System.out.println("ParseExpr:" + parseExpr);
        System.out.println("BuildExpr:" + buildExpr);

        Iterator<FormatItem> iterFormatItem = itemList.iterator();
        FormatItem formatItem;
        while (iterFormatItem.hasNext()) {
            formatItem = iterFormatItem.next();
            formatItem.print();
        }

        Iterator<PlatElemMapItem> iterPlatElemMapItem = dataMapList.iterator();
        PlatElemMapItem platElemMapItem;
        while (iterPlatElemMapItem.hasNext()) {
            platElemMapItem = iterPlatElemMapItem.next();
            platElemMapItem.print();
        }
    }

    /**
     * @see com.seltaza.starring.struct.IResData#objectClone()
     */
    public Object objectClone() {
        Format cloneed = null;
        try {
            // super.clone copies fields shallowly. itemList is replaced below, but dataMapList,
            // mapA and mapB stay shared between the clone and this format.
            cloneed = (Format) super.clone();
            ArrayList<FormatItem> itemList = this.getItemList();
            ArrayList<FormatItem> itemListClone = new ArrayList<FormatItem>();
            // A null or empty item list leaves the clone with a new empty list rather than null.
            if(null!=itemList && itemList.size()>0){
            	for ( int i = 0; i < itemList.size(); i++ ){
                    itemListClone.add((FormatItem) itemList.get(i).objectClone());
                }
            }
            cloneed.setItemList(itemListClone);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Null is returned only if super.clone throws, which Object.clone does only for classes
        // that lack Cloneable.
        return cloneed;
    }

    /**
     * 获取 fmtName 的值
     * @return Returns the fmtName.
     */
    public String getFmtName() {
        return fmtName;
    }

    /**
     * 设置 fmtName 的值
     * @param fmtName The fmtName to set.
     */
    public void setFmtName(String fmtName) {
        this.fmtName = fmtName;
    }

    /**
     * 获取 fmtDesc 的值
     * @return Returns the fmtDesc.
     */
    public String getFmtDesc() {
        return fmtDesc;
    }

    /**
     * 设置 fmtDesc 的值
     * @param fmtDesc The fmtDesc to set.
     */
    public void setFmtDesc(String fmtDesc) {
        this.fmtDesc = fmtDesc;
    }

    /**
     * 获取 iOType 的值
     * @return Returns the iOType.
     */
    public int getiOType() {
        return iOType;
    }

    /**
     * 设置 iOType 的值
     * @param iOType The iOType to set.
     */
    public void setiOType(int iOType) {
        this.iOType = iOType;
    }

    /**
     * 获取 compress 的值
     * @return Returns the compress.
     */
    public boolean isCompress() {
        return compress;
    }

    /**
     * 设置 compress 的值
     * @param compress The compress to set.
     */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /**
     * 获取 fmtType 的值
     * @return Returns the fmtType.
     */
    public int getFmtType() {
        return fmtType;
    }

    /**
     * 设置 fmtType 的值
     * @param fmtType The fmtType to set.
     */
    public void setFmtType(int fmtType) {
        this.fmtType = fmtType;
    }

    /**
     * 获取 signName 的值
     * @return Returns the signName.
     */
    public String getSignName() {
        return signName;
    }

    /**
     * 设置 signName 的值
     * @param signName The signName to set.
     */
    public void setSignName(String signName) {
        this.signName = signName;
    }

    /**
     * 获取 bitMapType 的值
     * @return Returns the bitMapType.
     */
    public int getBitMapType() {
        return bitMapType;
    }

    /**
     * 设置 bitMapType 的值
     * @param bitMapType The bitMapType to set.
     */
    public void setBitMapType(int bitMapType) {
        this.bitMapType = bitMapType;
    }

    /**
     * 获取 varityLen 的值
     * @return Returns the varityLen.
     */
    public boolean isVarityLen() {
        return varityLen;
    }

    /**
     * 设置 varityLen 的值
     * @param varityLen The varityLen to set.
     */
    public void setVarityLen(boolean varityLen) {
        this.varityLen = varityLen;
    }

    /**
     * 获取 lengthBytes 的值
     * @return Returns the lengthBytes.
     */
    public int getLengthBytes() {
        return lengthBytes;
    }

    /**
     * 设置 lengthBytes 的值
     * @param lengthBytes The lengthBytes to set.
     */
    public void setLengthBytes(int lengthBytes) {
        this.lengthBytes = lengthBytes;
    }

    /**
     * 获取 lengthDlmt 的值
     * @return Returns the lengthDlmt.
     */
    public String getLengthDlmt() {
        return lengthDlmt;
    }

    /**
     * 设置 lengthDlmt 的值
     * @param lengthDlmt The lengthDlmt to set.
     */
    public void setLengthDlmt(String lengthDlmt) {
        this.lengthDlmt = lengthDlmt;
    }

    /**
     * 获取 fileFmtType 的值
     * @return Returns the fileFmtType.
     */
    public String getFileFmtType() {
        return fileFmtType;
    }

    /**
     * 设置 fileFmtType 的值
     * @param fileFmtType The fileFmtType to set.
     */
    public void setFileFmtType(String fileFmtType) {
        this.fileFmtType = fileFmtType;
    }

    /**
     * 获取 encoding 的值
     * @return Returns the encoding.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * 设置 encoding 的值
     * @param encoding The encoding to set.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * 获取 comment 的值
     * @return Returns the comment.
     */
    public String getComment() {
        return comment;
    }

    /**
     * 设置 comment 的值
     * @param comment The comment to set.
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * 获取 elemName 的值
     * @return Returns the elemName.
     */
    public String getElemName() {
        return elemName;
    }

    /**
     * 设置 elemName 的值
     * @param elemName The elemName to set.
     */
    public void setElemName(String elemName) {
        this.elemName = elemName;
    }

    /**
     * 获取 filename 的值
     * @return Returns the filename.
     */
    public String getFilename() {
        return filename;
    }

    /**
     * 设置 filename 的值
     * @param filename The filename to set.
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * 获取 filePath 的值
     * @return Returns the filePath.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * 设置 filePath 的值
     * @param filePath The filePath to set.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 获取 lengthParseExpr 的值
     * @return Returns the lengthParseExpr.
     */
    public String getLengthParseExpr() {
        return lengthParseExpr;
    }

    /**
     * 设置 lengthParseExpr 的值
     * @param lengthParseExpr The lengthParseExpr to set.
     */
    public void setLengthParseExpr(String lengthParseExpr) {
        this.lengthParseExpr = lengthParseExpr;
    }

    /**
     * 获取 lengthBuildExpr 的值
     * @return Returns the lengthBuildExpr.
     */
    public String getLengthBuildExpr() {
        return lengthBuildExpr;
    }

    /**
     * 设置 lengthBuildExpr 的值
     * @param lengthBuildExpr The lengthBuildExpr to set.
     */
    public void setLengthBuildExpr(String lengthBuildExpr) {
        this.lengthBuildExpr = lengthBuildExpr;
    }

    /**
     * 获取 parseExpr 的值
     * @return Returns the parseExpr.
     */
    public String getParseExpr() {
        return parseExpr;
    }

    /**
     * 设置 parseExpr 的值
     * @param parseExpr The parseExpr to set.
     */
    public void setParseExpr(String parseExpr) {
        this.parseExpr = parseExpr;
    }

    /**
     * 获取 buildExpr 的值
     * @return Returns the buildExpr.
     */
    public String getBuildExpr() {
        return buildExpr;
    }

    /**
     * 设置 buildExpr 的值
     * @param buildExpr The buildExpr to set.
     */
    public void setBuildExpr(String buildExpr) {
        this.buildExpr = buildExpr;
    }

    /**
     * 获取 itemList 的值
     * @return Returns the itemList.
     */
    public ArrayList<FormatItem> getItemList() {
        return itemList;
    }

    /**
     * 设置 itemList 的值
     * @param itemList The itemList to set.
     */
    public void setItemList(ArrayList<FormatItem> itemList) {
        this.itemList = itemList;
    }

    /**
     * 获取 xmlType 的值
     * @return Returns the xmlType.
     */
    public int getXmlType() {
        return xmlType;
    }

    /**
     * 设置 xmlType 的值
     * @param xmlType The xmlType to set.
     */
    public void setXmlType(int xmlType) {
        this.xmlType = xmlType;
    }
    
    /**
     * setStaticMap.
     * @param sign
     */
    public void setStaticMap(Sign sign) {

        // 仅签名式格式(3)且静态位图(2)时计算
        if(this.fmtType!=SystemParameter.FORMAT_FMTTYPE_SIGN || this.bitMapType!=SystemParameter.FORMAT_BITMAPTYPE_STATIC){
            // Only a sign format (fmtType 3, "sign") with a static bitmap (bitMapType 2, "Static")
            // gets maps. In every other case mapA, mapB and sign are left untouched, and sign may
            // then be null.
            return;
        } 
        // New zeroed arrays on each call, so bits from an earlier call never carry over. Together
        // the two 8-byte maps hold positions 0 to 127.
        mapA = new byte[]{0,0,0,0,0,0,0,0};
        mapB = new byte[]{0,0,0,0,0,0,0,0};        

        // 将签名式中的元素映射到MapA和MapB中
        for( int i=0; i<sign.getItemList().size(); i++ ){
            // 签名域Item
            SignItem sitem = sign.getItemList().get(i);
            // 格式元素列表
            for (FormatItem fitem : this.getItemList()){
                // 签名域与格式域一致,则tag为true;
                if( sitem.getName().equals(fitem.getItemSignName()) ){
                    // Sign item i sets position i+1, because position 0 is kept as the flag that
                    // mapB is in use. For example, i=0 sets 0x40 in mapA[0], and i=63 sets
                    // position 64, the top bit of mapB[0]. A sign item with no matching format
                    // item leaves its bit clear.
                    setMap(i+1, true, mapA, mapB);
                    // One match is enough to set the bit, so further format items with the same
                    // sign name are not examined.
                    break;
                }
            }
        }
        
        // 判断B域中是否有数据,如果有,则字段1置为TRUE
        if(
                (    mapB[0]
                   | mapB[1]
                   | mapB[2]
                   | mapB[3]
                   | mapB[4]
                   | mapB[5]
                   | mapB[6]
                   | mapB[7])
                 != 0
                ){
            // Any nonzero byte in mapB sets position 0, which is the top bit (0x80) of mapA[0].
            setMap(0, true, mapA, mapB);
        }
    }
    /**
     * setMap.
     * @param index
     * @param value
     * @param mapA
     * @param mapB
     */
    private void setMap(int index, boolean value, byte[] mapA, byte[] mapB){
        // index/8 picks the byte and index%8 the bit, counted from the most significant bit. For
        // example, index 10 gives byte 1 with mask 1<<5 = 0x20, and index 70 gives byte 8, i.e.
        // mapB[0], with mask 0x02.
        int i = index%8;
        int size = index/8;
        // For i=0 the mask 128 does not fit a signed byte and becomes -128, which still has only
        // the top bit set.
        byte flag = (byte)(1<<(7-i));
        
        // Bytes 0 to 7 live in mapA and bytes 8 to 15 in mapB. With mapB set, index must stay
        // below 128, since larger values run past the end of mapB and throw
        // ArrayIndexOutOfBoundsException.
        if (size<8){
            if (value){
                mapA[size] |= flag;
            }
            else{
                mapA[size] |= ~flag;
            }
        }else{
            // With mapB null, positions 64 and up are dropped without error.
            if (mapB != null){
                if (value) {
                    mapB[size-8] = (byte) (mapB[size-8] | flag);
                }
                else{
                    mapB[size-8] = (byte) (mapB[size-8] | ~flag);
                }
            }
        }
    }

    /**
     * toXML.
     * @return String
     * @see com.seltaza.starring.struct.IResData#toXML()
     */
    public String toXML() {
        // Builds a FormatTab document with a single Format child. Integer codes are written as
        // names through getIOType and the other lookups, so an unknown code becomes an empty
        // attribute.
        Document document = DocumentHelper.createDocument();

        // 实例化FormatTab
        Element dom = document.addElement("FormatTab");
        
        // 实例化Format并添加到FormatTab下
        Element root = dom.addElement("Format");
        
        //添加Format属性
        root.addAttribute("FmtName", fmtName);
        root.addAttribute("FmtDesc", fmtDesc);
        root.addAttribute("IOType", getIOType(iOType));
        root.addAttribute("Compress", (compress) ? Format.YES
                : Format.NO);
        root.addAttribute("FmtType", getFmtType(fmtType));
        root.addAttribute("SignName", signName);
        root.addAttribute("BitMapType", getBitMapType(bitMapType));
        root.addAttribute("VarityLen", varityLen ? Format.YES
                : Format.NO);
        // LengthBytes is written even when it is 0, unlike LenDataBytes below.
        root.addAttribute("LengthBytes", lengthBytes+"");
        root.addAttribute("LengthDlmt", lengthDlmt);
        root.addAttribute("FileFmtType", fileFmtType);
        root.addAttribute("EnCoding", encoding);
        root.addAttribute("Comment", comment);
        root.addAttribute("ElemName", elemName);
        root.addAttribute("XMLType", getXmlType(xmlType));

        // 添加元素
        Element Filename = root.addElement("FileName");
        Filename.addCDATA(filename);
        Element FilePath = root.addElement("FilePath");
        FilePath.addCDATA(filePath);
        Element LengthParseExpr = root.addElement("LengthParseExpr");
        LengthParseExpr.addCDATA(lengthParseExpr);
        Element LengthBuildExpr = root.addElement("LengthBuildExpr");
        LengthBuildExpr.addCDATA(lengthBuildExpr);
        Element ParseExpr = root.addElement("ParseExpr");
        ParseExpr.addCDATA(parseExpr);
        Element BuildExpr = root.addElement("BuildExpr");
        BuildExpr.addCDATA(buildExpr);
        
        /* 添加元素属性 */ 
        Element nodeClass = root.addElement("NodeClass");
        // If setNodeClassName and setNodeClassDesc were never called, both attributes carry the
        // default "未分类".
        nodeClass.addAttribute("Name", nodeClassName); 
        nodeClass.addAttribute("Desc", nodeClassDesc);
                
        
        //补充 ItemTab节点 以及Item节点
        //实例化 ItemTab并添加到 根节点下
        Element ItemTab=root.addElement("ItemTab");
        
        //实例化Item
        FormatItem fmtItm;
        Element Item;
        Element ConstData;
        Element ItemParseExpr;
        Element ItemBuildExpr;
        Element LenDataParseExpr;
        Element LenDataBuildExpr; 
        Element LengthExpr;
        Element SubExpr;
        Element BeginTag;
        Element EndTag;
        
          
        // RecNum is taken from the same list the loop below walks, so it equals the number of Item
        // children.
        int size = this.itemList.size();
      //添加ItemTab属性
        ItemTab.addAttribute("RecNum", size+"");
        
        for(Iterator<FormatItem> it = this.itemList.iterator(); it.hasNext(); ) {
        	fmtItm = it.next();
        	Item = ItemTab.addElement("Item");
        	//添加 Item的属性        	
        	
            Item.addAttribute("ItemType", getItemType(fmtItm.getItemType()));
            Item.addAttribute("ItemSignName", fmtItm.getItemSignName());
            Item.addAttribute("ItemIgnr", fmtItm.isItemIgnr() ? Format.YES
                    : Format.NO);
            Item.addAttribute("ItemDesc", fmtItm.getItemDesc());
            Item.addAttribute("ElemName", fmtItm.getElemName());
            // The delimiter is written as hex char codes without padding: "," gives "2c" but a tab
            // gives "9", so the digit count per character varies. A null delimiter throws in
            // StringToHex.
            Item.addAttribute("ItemDlmt", StringToHex(fmtItm.getItemDlmt()));
            Item.addAttribute("AsciiFlag", fmtItm.isAsciiFlag() ? Format.YES
                    : Format.NO);
            Item.addAttribute("DecLocale", fmtItm.getDecLocale()+"");
            Item.addAttribute("FixFlag", fmtItm.isFixFlag() ? Format.YES : Format.NO);
            Item.addAttribute("ItemAdj", getItemAdj(fmtItm.getItemAdj()));
            Item.addAttribute("ItemFill", fmtItm.getItemFill());
            Item.addAttribute("LenDataFlag", fmtItm.isLenDataFlag() ? Format.YES
                    : Format.NO);
            int lenDataBytes = fmtItm.getLenDataBytes();
            // 0 is treated as unset and written as an empty string.
            Item.addAttribute("LenDataBytes", lenDataBytes==0?"":lenDataBytes + "");
            Item.addAttribute("SubName", fmtItm.getSubName());
            Item.addAttribute("SubNodeName", fmtItm.getSubNodeName());
            Item.addAttribute("RecNum", fmtItm.getRecNum());
            Item.addAttribute("NotNull", fmtItm.isNotNull() ? Format.YES : Format.NO);
            Item.addAttribute("BuildNullTag", fmtItm.isBuildNullTag() ? Format.YES
                    : Format.NO);
            Item.addAttribute("TagName", fmtItm.getTagName());
            Item.addAttribute("PlatElemFlag", fmtItm.isPlatElemFlag() ? Format.YES
                    : Format.NO);
            Item.addAttribute("EnCoding", fmtItm.getEnCoding());
            Item.addAttribute("CDATAFlag", fmtItm.isCdataFlag() ? Format.YES
                    : Format.NO);
            
            //添加元素
             ConstData=Item.addElement("ConstData");
            ConstData.addCDATA(fmtItm.getConstData());
            
             ItemParseExpr=Item.addElement("ItemParseExpr");
            ItemParseExpr.addCDATA(fmtItm.getItemParseExpr());
            
             ItemBuildExpr=Item.addElement("ItemBuildExpr");
             ItemBuildExpr.addCDATA(fmtItm.getItemBuildExpr());
            
             LenDataParseExpr=Item.addElement("LenDataParseExpr");
             LenDataParseExpr.addCDATA(fmtItm.getLenDataParseExpr());
            
             LenDataBuildExpr=Item.addElement("LenDataBuildExpr");
             LenDataBuildExpr.addCDATA(fmtItm.getLenDataBuildExpr());
            
             LengthExpr=Item.addElement("LengthExpr");
             LengthExpr.addCDATA(fmtItm.getLengthExpr());
            
             SubExpr=Item.addElement("SubExpr");
             SubExpr.addCDATA(fmtItm.getSubExpr());
            
             BeginTag=Item.addElement("BeginTag");
             BeginTag.addCDATA(fmtItm.getBeginTag());
            
             EndTag=Item.addElement("EndTag");
             EndTag.addCDATA(fmtItm.getEndTag());
              
        }
        
        
        Element PlatElemMapTab = root.addElement("PlatElemMapTab");
        // RecNum equals the number of PlatElemMap children added below.
        int len = this.dataMapList.size();
        PlatElemMapTab.addAttribute("RecNum", len+"");
        
        //根据PlatElemMapItem的个数  循环添加
        //<PlatElemMap FmtElem="转账_收款人_角色" PlatElem="payeeRole" />
        for(Iterator<PlatElemMapItem> iter = this.dataMapList.iterator(); iter.hasNext(); ) {
            PlatElemMapItem platElemItem = iter.next();

            Element PlatElemMap = PlatElemMapTab.addElement("PlatElemMap");
            
            PlatElemMap.addAttribute("FmtElem", platElemItem.getFmtElem());
            PlatElemMap.addAttribute("PlatElem", platElemItem.getPlatElem());
            
        }
 
        // Pretty-printed, so indentation and line breaks are part of the returned string.
        OutputFormat format = OutputFormat.createPrettyPrint();
        StringWriter writer = new StringWriter();
        XMLWriter xmlwriter = new XMLWriter(writer, format);
        try {
            xmlwriter.write(document);
            // The finally block still runs after this return. Closing a StringWriter has no effect
            // on its contents, so the returned string is unchanged.
            return writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (xmlwriter != null) {
                    xmlwriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when writing fails. Callers then get an empty string, not null.
        return "";

    }
    
    /**
     * getIOType.
     * @param iOType
     * @return String
     */
    public String getIOType(int iOType) {
        // Codes 1 and 2 map to names. 0, the field default, and any other code give "".
        switch (iOType) {
            case SystemParameter.FORMAT_IOTYPE_BUF:
                return "buf";
            case SystemParameter.FORMAT_IOTYPE_FILE:
                return "file";
            default:
                return "";
        }
    }
    
    /**
     * getFmtType.
     * @param fmtType
     * @return String
     */
    public String getFmtType(int fmtType) {
        // Code 3 ("sign") is the type setStaticMap acts on. Unknown codes give "".
        switch (fmtType) {
            case SystemParameter.FORMAT_FMTTYPE_STRING:
                return "string";
            case SystemParameter.FORMAT_FMTTYPE_XML:
                return "xml";
            case SystemParameter.FORMAT_FMTTYPE_SIGN:
                return "sign";
            case SystemParameter.FORMAT_FMTTYPE_JSON:
                return "json";
            case SystemParameter.FORMAT_FMTTYPE_SOAP:
                return "soap";
            default:
                return "";
        }
    }
    
    /**
     * getBitMapType.
     * @param bitMapType
     * @return String
     */
    public String getBitMapType(int bitMapType) {
        // Code 2 ("Static") is the bitmap type setStaticMap requires. 0 and other codes give "".
        switch (bitMapType) {
            case SystemParameter.FORMAT_BITMAPTYPE_DYN:
                return "Dyn";
            case SystemParameter.FORMAT_BITMAPTYPE_STATIC:
                return "Static";
            default:
                return "";
        }
    }

    /**
     * getXmlType.
     * @param xmlType
     * @return String
     */
    public String getXmlType(int xmlType) {
        // 0 maps to "Standard", so a format whose xmlType was never set is written as Standard.
        switch (xmlType) {
            case 0:
                return "Standard";
            case 1:
                return "Simple";
            default:
                return "";
        }

    }

    /**
     * getItemType.
     * @param itemType
     * @return String
     */
    public String getItemType(int itemType) {
        switch (itemType) {
            case SystemParameter.FORMAT_ITEMTYPE_ITEM:
                return "item";
            case SystemParameter.FORMAT_ITEMTYPE_FMT:
                return "fmt";
            case SystemParameter.FORMAT_ITEMTYPE_EXPR:
                return "expr";
            default:
                return "";
        }

    }

    /**
     * getItemAdj.
     * @param ItemAdj
     * @return String
     */
    public String getItemAdj(int ItemAdj) {
        // Code 1 is written as "no", the same text as Format.NO.
        switch (ItemAdj) {
            case SystemParameter.FORMAT_ITEMADJ_NO:
                return "no";
            case SystemParameter.FORMAT_ITEMADJ_LEFT:
                return "left";
            case SystemParameter.FORMAT_ITEMADJ_RIGHT:
                return "right";
            default:
                return "";
        }
    }
    
    /**
     * StringToHex.
     * @param str
     * @return String
     */
    public String StringToHex(String str){
    	// str must not be null. Each char becomes its hex code with no leading zeros, e.g. "AB"
    	// gives "4142". An empty string gives "".
    	char []chars=str.toCharArray(); 
    	StringBuffer hex=new StringBuffer();
    	for(int i=0;i<chars.length;i++){
    	hex.append(Integer.toHexString((int)chars[i]));  
    	}
    	return hex.toString();
    }
	
    /**
     * getSourceFile.
     * @return String
     */
	public String getSourceFile() {
		return sourceFile;
	}
	
	/**
	 * setSourceFile.
	 * @param sourceFile
	 */
	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}
	
	public String getNodeClassName() {
		return nodeClassName;
	}
	public void setNodeClassName(String nodeClassName) {
		this.nodeClassName = nodeClassName;
	}
	public String getNodeClassDesc() {
		return nodeClassDesc;
	}
	public void setNodeClassDesc(String nodeClassDesc) {
		this.nodeClassDesc = nodeClassDesc;
	}
    
}
