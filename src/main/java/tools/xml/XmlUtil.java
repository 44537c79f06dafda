package tools.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * XML工具类
 */
public class XmlUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(XmlUtil.class);

	private Document document = null;
	private Element rootElement = null;

	// 隐藏构造方法。
	private XmlUtil() {
		logger.info("感谢:{}", "您正在使用XmlUtil工具类。");
	}

	/**
	 * 创建并获取一个新的XmlUtil实例对象。
	 * 
	 * @return
	 */
	public static XmlUtil getNewInstance() {
		return new XmlUtil();
	}

	/**
	 * 从文件路径中加载XML资料进来。
	 * 
	 * @param filePath 文件相对路径，注意是从当前项目的/根目录下开始定位文件的。
	 */
	private XmlUtil(String filePath) {
		this.document = loadXML(filePath);
		// Root stays null when loading failed, since loadXML returns null on any exception.
		this.rootElement = (this.document == null) ? null : this.document.getRootElement();
	}

	/**
	 * 创建一个有值的XmlUtil对象。
	 * 
	 * @param filePath 文件相对路径，注意是从当前项目的/根目录下开始定位文件的。
	 * @return
	 */
	public static XmlUtil getXMLInstance(String filePath) {
		return new XmlUtil(filePath);
	}

	// 创建禁止加载外部实体的SAXReader，防止XXE。
	private SAXReader createSaxReader() {
		SAXReader saxReader = new SAXReader();
		try {
			// Disables external general entities, external parameter entities and external DTD
			// loading. If the parser rejects one feature, the exception is printed, the later
			// features are not set, and the reader is still returned.
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return saxReader;
	}

	private Document loadXML(String filename) {
		Document doc = null;
		try {
			SAXReader saxReader = createSaxReader();
			// A relative path is resolved against the process working directory. Any failure is
			// printed and null is returned.
			doc = saxReader.read(new File(filename));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return doc;
	}

	public void loadFromUrl(URL url) {
		try {
			SAXReader saxReader = createSaxReader();
			this.document = saxReader.read(url);
			this.rootElement = this.document.getRootElement();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed load leaves no document, as in the file constructor.
			this.document = null;
			this.rootElement = null;
		}
	}

	public void loadFromResource(String resource) {
		logger.info("loadFromResource has been called.");
		// Looks the resource up through the system class loader, which returns null when the
		// resource is absent; that, or unparsable content, leaves no document and a null root.
		InputStream inputStream = ClassLoader.getSystemResourceAsStream(resource);
		SAXReader saxReader = createSaxReader();
		try (InputStream in = inputStream) {
			this.document = saxReader.read(in);
		} catch (DocumentException | IOException e) {
			e.printStackTrace();
			this.document = null;
		}
		this.rootElement = (this.document == null) ? null : this.document.getRootElement();
	}

	public void loadFromString(String string, String charsetName) {
		InputStream is = null;
		try {
			// A null or empty charset encodes the string with the platform default charset.
			if (charsetName == null || "".contentEquals(charsetName)) {
				is = new ByteArrayInputStream(string.getBytes());
			} else {
				is = new ByteArrayInputStream(string.getBytes(charsetName));
			}

			SAXReader saxReader = createSaxReader();
			this.document = saxReader.read(is);
			this.rootElement = this.document.getRootElement();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.document = null;
			this.rootElement = null;
		} finally {
			if (is != null) {
				// 关闭输入流
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取加载的xml的根节点。
	 * 
	 * @return 返回xml的根节点。
	 */
	public Element getRootElement() {
		return this.rootElement;
	}

	/**
	 * 获取加载的xml的根Document对象。
	 * 
	 * @return 获取根Document对象。
	 */
	public Document getDocument() {
		return this.document;
	}

	/**
	 * 获取元素下的所有子元素。
	 * 
	 * @param element
	 * @return
	 */
	public List<Element> getAllSubElements(Element element) {
		return element.elements();
	}

	/**
	 * 获取子元素下的所有指定的 元素名的子元素。
	 * 
	 * @param nodeElement 父元素
	 * @param eleName     子元素标签名
	 * @return
	 */
	public List<Element> getSubElementsByName(Element nodeElement, String eleName) {
		// Returns null, not an empty list, when no child has that name.
		if (containsElement(nodeElement, eleName)) {
			return nodeElement.elements(eleName);
		} else {
			logger.error("<" + nodeElement.getName() + "> 的子元素中没有 <" + eleName + ">");
			return null;
		}
	}

	/**
	 * 通过/Bizs/Biz[0].JnrlAcct[0].Name[0].st/后代节点的格式获取指定的节点。
	 * 
	 * @param path 路径，注意最外层开头的反斜杠是必须的。
	 * @return 返回对应的路径的元素外壳。
	 */
	public Element getElementFromRoot(String path) {
		Element element = getElementByPath(this.rootElement, path);
		logger.info("返回绝对路径为：" + (element == null ? "" : element.getUniquePath()) + " 的Element对象。");
		return element;
	}

	/**
	 * 通过/Bizs/Biz[0].JnrlAcct[0].Name[0]/后代节点的格式获取指定的节点。
	 * 
	 * @param element 基准元素
	 * @param path    路径，第一段会被跳过。
	 * @return 返回对应的路径的元素外壳。
	 */
	public Element getElementByPath(Element element, String path) {
		// The path is split on dots and the first segment is skipped, so
		// "/Bizs/Biz[0].JnrlAcct[0].Name[0]" gives three parts and walks only JnrlAcct[0] then
		// Name[0] from the given element. A path without a dot logs an error and returns the given
		// element unchanged.
		String[] pathArray = path.split("\\.");
		int indexStart = 0;
		int indexEnd = 0;
		int count = 0;
		Element currEle = element;

		String eleName = "";
		if (pathArray.length > 1) {
			for (int i = 1; i < pathArray.length; i++) {
				if (pathArray[i].contains("[") && pathArray[i].contains("]")) {
					indexStart = pathArray[i].indexOf("[");
					indexEnd = pathArray[i].indexOf("]");
					eleName = pathArray[i].substring(0, indexStart);
					// The bracket number is a zero-based index into the children with that name.
					// An index past the end throws IndexOutOfBoundsException, and non-digits throw
					// NumberFormatException.
					count = Integer.parseInt(pathArray[i].substring(indexStart + 1, indexEnd));
					currEle = (currEle == null) ? null : currEle.elements(eleName).get(count);
				} else {
					// A segment without brackets takes the first child with that name.
					currEle = (currEle == null) ? null : currEle.element(pathArray[i]);
				}
				// Once a step finds nothing, currEle stays null for every later segment, and each
				// of those segments logs its own error.
				if (currEle == null) {
					logger.error("元素 " + pathArray[i] + " 不存在。");
				}
			}
		} else {
			logger.error("您提供的Path路径=" + path + " ，不正确，请确认后重试");
		}
		String absolutePath = (currEle == null) ? "" : currEle.getUniquePath();
		logger.info("返回绝对路径为：" + absolutePath + " 的Element对象。");
		return currEle;
	}

	/**
	 * 通过xpath表达式获取相关的元素。<br>
	 * 如：//bookstore/book[1]/title/text(); 获取第一个book的title标签的内容。<br>
	 * 如：//bookstore/book/title/text(); 获取bookstore下所有book的title标签的内容。
	 * 
	 * @param xpathExpression
	 * @return
	 */
	public Node getNodeByXpath(String xpathExpression) {
		Node node = this.document.selectSingleNode(xpathExpression);
		logger.info("返回绝对路径为：" + (node == null ? "" : node.getUniquePath()) + " 的Node对象。");
		return node;
	}

	/**
	 * 通过xpath表达式获取相关的元素，该方法指定查找的元素，而不是默认的Document对象。<br>
	 * 如：//bookstore/book[1]/title/text(); 获取第一个book的title标签的内容。<br>
	 * 如：//bookstore/book/title/text(); 获取bookstore下所有book的title标签的内容。
	 * 
	 * @param nodeElement     父节点
	 * @param xpathExpression xpath表达式。
	 * @return
	 */
	public Element getElementByXpath(Element nodeElement, String xpathExpression) {
		// The expression must select an element. A text() or attribute result fails the cast with
		// ClassCastException. No match returns null.
		Element element = (Element) nodeElement.selectSingleNode(xpathExpression);
		logger.info("返回绝对路径为：" + (element == null ? "" : element.getUniquePath()) + " 的Element对象。");
		return element;
	}

	/**
	 * 通过xpath表达式获取相关的元素，该方法指定查找的元素，而不是默认的Document对象。<br>
	 * 如：//bookstore/book[1]/title/text(); 获取第一个book的title标签的内容。<br>
	 * 如：//bookstore/book/title/text(); 获取bookstore下所有book的title标签的内容。
	 * 
	 * @param currentNode     父节点
	 * @param xpathExpression xpath表达式。
	 * @return
	 */
	public Node getNodeByXpath(Node currentNode, String xpathExpression) {
		Node node = currentNode.selectSingleNode(xpathExpression);
		logger.info("返回绝对路径为：" + (node == null ? "" : node.getUniquePath()) + " 的Node对象。");
		return node;
	}

	/**
	 * 判断是否存在指定的子元素。
	 * 
	 * @param currentEle    当前元素
	 * @param targetEleName 目标子元素名
	 * @return
	 */
	public boolean containsElement(Element currentEle, String targetEleName) {
		List<Element> elementList = currentEle.elements().stream()
				.filter(element -> targetEleName.contentEquals(element.getName())).collect(Collectors.toList());
		if (elementList != null && elementList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否存在指定的子元素<br>
	 * 利用map过滤器缺点是缺失或缺少的元素信息统计的不全面。
	 * 
	 * @param currentEle          当前元素
	 * @param targetEleNameArray  目标子元素名
	 */
	public boolean containsElements(Element currentEle, String... targetEleNameArray) {
		boolean flag = true;

		List<String> yesList = new ArrayList<>();
		List<String> noList = new ArrayList<>();
		String tempEleName = null;

		List<String> subEleNameList = currentEle.elements().stream().map(Element::getName)
				.collect(Collectors.toList());
		if (subEleNameList != null && subEleNameList.size() > 0) {
			out: for (int i = 0; i < targetEleNameArray.length; i++) {
				for (Iterator<String> iterator = subEleNameList.iterator(); iterator.hasNext();) {
					tempEleName = iterator.next();
					if (targetEleNameArray[i].contentEquals(tempEleName)) {
						if (!yesList.contains(tempEleName)) {
							yesList.add(tempEleName);
						}
						// Stops scanning children at the first match and moves on to the next
						// target name.
						continue out;
					} else {
						flag = false;
						if (!noList.contains(targetEleNameArray[i])) {
							if (!yesList.contains(targetEleNameArray[i])) {
								noList.add(targetEleNameArray[i]);
							}
						}
					}
				}
			}
			// A target can enter noList (and clear flag) while the children before its match are
			// scanned. This pass drops every name that was found later, so the two logged lists never
			// share a name, and the result is true only when no name is missing.
			for (String yesEleName : yesList) {
				if (noList.contains(yesEleName)) {
					noList.remove(yesEleName);
				}
			}
			flag = noList.isEmpty();
			logger.info("<" + currentEle.getName() + "> 标签 包含的子标签有：" + yesList.toString());
			logger.info("<" + currentEle.getName() + "> 标签 不包含的子标签有：" + noList.toString());
			return flag;
		} else {
			// With no child elements the result is false, even for an empty list of names.
			flag = false;
			logger.info("<" + currentEle.getName() + "> 标签 不包含任何子标签。");
			return flag;
		}
	}

	/**
	 * 通过指定对应的属性名，获取属性值。
	 * 
	 * @param currentElement 当前元素
	 * @param attributeName  属性名
	 * @return
	 */
	public String getAttributeValue(Element currentElement, String attributeName) {
		return currentElement.attributeValue(attributeName);
	}

	/**
	 * 该方法检查并判断当前元素是否含有指定名的属性。
	 * 
	 * @param currentElement
	 * @param attributeName
	 * @return
	 */
	public boolean containsAttribute(Element currentElement, String attributeName) {
		return (currentElement.attribute(attributeName) != null) ? true : false;
	}

	/**
	 * 检查元素是否包含指定的属性。<br>
	 * 同时方法会将包含的和不包含的属性名打印到日志。
	 * 
	 * @param currentElement 当前元素
	 * @param attributeArray 需要检查的属性名数组
	 * @return
	 */
	public boolean containsAttributes(Element currentElement, String... attributeArray) {
		boolean flag = true;
		List<String> yesList = new ArrayList<>();
		List<String> noList = new ArrayList<>();
		// An empty name array leaves the result true.
		for (String attrName : attributeArray) {
			if (currentElement.attribute(attrName) != null) {
				yesList.add(attrName);
			} else {
				noList.add(attrName);
				flag = false;
			}
		}
		logger.info("包含的属性有：" + yesList.toString());
		logger.info("不含的属性有：" + noList.toString());
		return flag;
	}

	/**
	 * 获取当前元素内所有属性信息。
	 * 
	 * @param currentElement 当前元素
	 * @return 包含了所有的属性信息。
	 */
	public Map<String, String> getAttributeInfo(Element currentElement) {
		Map<String, String> attributeMap = new HashMap<>();
		Iterator<Attribute> iterator = currentElement.attributeIterator();
		Attribute tempAttr = null;
		while (iterator.hasNext()) {
			tempAttr = iterator.next();
			// Keyed by qualified name, so attributes that share a local name under different
			// prefixes stay separate.
			attributeMap.put(tempAttr.getQualifiedName(), tempAttr.getValue());
		}
		return attributeMap;
	}

	/**
	 * 创建一个新的xml文件。
	 * 
	 * @param rootElementName 根元素名称
	 * @param xmlFilePath     xml文件路径。
	 * @throws DocumentException
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 * @return
	 */
	public boolean createXMLFile(String rootElementName, String xmlFilePath)
			throws FileNotFoundException, UnsupportedEncodingException, DocumentException {
		// Replaces the loaded document and root before the file is written.
		this.document = DocumentHelper.createDocument();
		this.rootElement = this.document.addElement(rootElementName);
		this.rootElement.setText("");
		return this.saveXMLFile(xmlFilePath);
	}

	/**
	 * 将String字符串解析为XML，并保存到指定的文件路径中。<br>
	 * 该方法会将当前堆中的xml对象直接覆盖
	 * 
	 * @param stringValue 字符串
	 * @param xmlFilePath 存放xml文件路径。
	 * @return true表示成功，false意味着失败。
	 */
	public boolean parseStringToXML(String stringValue, String xmlFilePath) {
		boolean flag = true;
		try {
			SAXReader saxReader = createSaxReader();
			// Reads from a Reader, so no charset conversion happens. If parsing throws, the fields
			// keep the previous document and nothing is written.
			this.document = saxReader.read(new StringReader(stringValue));
			this.rootElement = this.document.getRootElement();
			flag = this.saveXMLFile(xmlFilePath);
		} catch (DocumentException e) {
			e.printStackTrace();
			flag = false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			flag = false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	/**
	 * 在Document下增加指定元素名的根元素。
	 * 
	 * @param elementName
	 * @return
	 */
	public Element addElementUnderRoot(String elementName) {
		// A document holds a single root, so dom4j rejects this call when a root already exists.
		// The rootElement field is not updated here.
		return this.document.addElement(elementName);
	}

	/**
	 * 在指定的元素下面增加指定的元素名的元素，并写入相应的文本内容。<br>
	 * 注意：最终的增加元素方法取决于对应Element对象的<br>
	 * addElement(String name)方法、remove(Element element)方法<br>
	 * 
	 * @param currentElement 当前元素
	 * @param elementName    子元素名
	 * @param elementValue   子元素文本内容
	 * @return 返回新增的子元素。
	 */
	public Element addElement(Element currentElement, String elementName, String elementValue) {
		Element newElement = currentElement.addElement(elementName);
		newElement.setText(elementValue);
		return newElement;
	}

	/**
	 * 更新指定元素中的文本信息。
	 * 
	 * @param targetElement
	 * @param newText
	 * @return
	 */
	public Element updateElementText(Element targetElement, String newText) {
		targetElement.setText(newText);
		return targetElement;
	}

	/**
	 * 给当前元素新增属性。
	 * 
	 * @param currentElement 当前元素
	 * @param attributeName  属性名
	 * @param attributeValue 属性值
	 * @return
	 */
	public Element addAttribute(Element currentElement, String attributeName, String attributeValue) {
		return currentElement.addAttribute(attributeName, attributeValue);
	}

	/**
	 * 修改当前元素的属性。注意如果没有提前判断该属性名是否包含，会导致出现空指针异常。
	 * 
	 * @param currentElement 当前元素
	 * @param attributeName  属性名
	 * @param attributeValue 属性值
	 */
	public void modifyAttribute(Element currentElement, String attributeName, String attributeValue) {
		currentElement.attribute(attributeName).setValue(attributeValue);
	}

	/**
	 * 将当前的xml文档信息内容，保存为xml后缀的文件。
	 * 
	 * @param destXmlFilePath
	 * @return
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public boolean saveXMLFile(String destXmlFilePath) throws FileNotFoundException, UnsupportedEncodingException {
		return wirteToXMLFile(this.document, destXmlFilePath);
	}

	/**
	 * 将xml文档信息内容，保存到指定的xml后缀的文件路径下。
	 * 
	 * @param document        xml文档对象。
	 * @param destXmlFilePath 指定的xml后缀的文件路径。
	 * @return
	 */
	private boolean wirteToXMLFile(Document document, String destXmlFilePath)
			throws FileNotFoundException, UnsupportedEncodingException {
		boolean flag = true;
		// Opening the stream creates or truncates the file before anything is written, so a write
		// failure can leave a partial file.
		FileOutputStream fos = new FileOutputStream(destXmlFilePath);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
		OutputFormat format = OutputFormat.createPrettyPrint();
		// The writer already encodes as UTF-8. With a Writer, the format encoding only sets the
		// XML declaration, so both must name the same charset.
		format.setEncoding("UTF-8");// xml保存为UTF-8
		XMLWriter writer = new XMLWriter(osw, format);
		try {
			writer.write(document);
		} catch (IOException e) {
			e.printStackTrace();
			flag = false;
		} finally {
			try {
				// Closing the XMLWriter flushes and closes the underlying writer and file stream.
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * 输出格式化后的xml文本字符串内容。
	 * 
	 * @param charsetName 输出编码，为空时使用默认编码。
	 * @return
	 * @throws IOException
	 */
	public String formatXmlDocument(String charsetName) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint(); // 设置XML文档输出格式
		if (charsetName != null && !"".contentEquals(charsetName)) {
			// Output goes to a String, so this only changes the encoding named in the declaration.
			// No bytes are encoded.
			format.setEncoding(charsetName);
		}
		StringWriter writer = new StringWriter();// 写文本格式
		XMLWriter xmlWriter = new XMLWriter(writer, format);
		xmlWriter.write(this.document);
		xmlWriter.close();
		return writer.toString();
	}

	/**
	 * 经过转义的String，不能直接作为xml输出，将已经含空格和”> ”的String继续格式化，根据需求而定。<br>
	 * 意义不大，仅作展示参考。
	 * 
	 * @param unformatedXmlWithSpace 经过转义的String。
	 * @return
	 */
	public String formatXmlString(String unformatedXmlWithSpace) {
		String result = "";
		// Input without "> " yields an empty string. Otherwise each "> " becomes ">\n " and a line
		// break is put before the last "</", which must be present. For example, "<a> <b>x</b>
		// </a>" becomes "<a>\n <b>x</b>\n \n</a>".
		if (unformatedXmlWithSpace.contains("> ")) {
			// 将含有"> "的字符串变换为">\n "
			result = unformatedXmlWithSpace.replace("> ", ">\n ");
			StringBuilder stringBuilder = new StringBuilder();
			int posLast = result.lastIndexOf("</");
			stringBuilder.append(result.subSequence(0, posLast));
			stringBuilder.append("\n").append(result.substring(posLast));
			return stringBuilder.toString();
		} else {
			return "";
		}
	}
}
