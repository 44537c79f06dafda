/*
 * Tests XmlUtil in two TestNG tests. The first loads documents from a temp file, a URL, a
 * classpath resource and a string, then checks dotted-path lookups, XPath queries and element and
 * attribute checks against the bookstore sample. The second builds a document, edits it, saves it
 * and reads it back, then checks string parsing to a file and string formatting. Each test makes
 * its own instances and temp files and shares only BOOKS.
 */
package tools.xml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.dom4j.Element;
import org.testng.Assert;
import org.testng.annotations.Test;

public class XmlUtilTest {
    /**
     * The first book has id and lang and only a title; the second has only id but both title and
     * price, so presence checks can contrast them.
     */
    private static final String BOOKS = "<bookstore><book id=\"1\" lang=\"en\"><title>A</title></book>"
            + "<book id=\"2\"><title>B</title><price>9</price></book></bookstore>";

    @Test
    public void loadAndQuery() throws Exception {
        File file = Files.createTempFile("books", ".xml").toFile();
        Files.write(file.toPath(), BOOKS.getBytes(StandardCharsets.UTF_8));

        XmlUtil fromFile = XmlUtil.getXMLInstance(file.getPath());
        Assert.assertEquals(fromFile.getRootElement().getName(), "bookstore");
        XmlUtil fromUrl = XmlUtil.getNewInstance();
        fromUrl.loadFromUrl(file.toURI().toURL());
        Assert.assertEquals(fromUrl.getAllSubElements(fromUrl.getRootElement()).size(), 2);
        XmlUtil fromResource = XmlUtil.getNewInstance();
        // Passes only if mybatis-config.xml is on the test classpath with a configuration root.
        fromResource.loadFromResource("mybatis-config.xml");
        Assert.assertEquals(fromResource.getRootElement().getName(), "configuration");
        // A resource that is missing leaves no document, not the one loaded before.
        fromResource.loadFromResource("no-such-" + System.nanoTime() + ".xml");
        Assert.assertNull(fromResource.getRootElement());

        XmlUtil xml = XmlUtil.getNewInstance();
        xml.loadFromString(BOOKS, "UTF-8");
        // The first path segment is skipped; [n] counts from 0 among children of that name.
        Element secondTitle = xml.getElementFromRoot("/bookstore.book[1].title");
        Assert.assertEquals(secondTitle.getText(), "B");
        // The skipped first segment can be any name, and "book" without an index resolves to the
        // first book, giving title A.
        Assert.assertEquals(xml.getElementByPath(xml.getRootElement(), "x.book.title").getText(), "A");
        Assert.assertNull(xml.getElementByPath(xml.getRootElement(), "x.shelf.title"));
        Assert.assertNull(xml.getElementFromRoot("/bookstore.shelf"));

        // XPath positions count from 1.
        Assert.assertEquals(xml.getNodeByXpath("//bookstore/book[2]/title/text()").getText(), "B");
        Element book1 = xml.getElementByXpath(xml.getRootElement(), "book[@id='1']");
        Assert.assertEquals(xml.getNodeByXpath(book1, "title").getText(), "A");
        // The expected result for no matching child is null, not an empty list.
        Assert.assertNull(xml.getSubElementsByName(book1, "price"));
        // Expressions that match nothing give null.
        Assert.assertNull(xml.getNodeByXpath("//shelf"));
        Assert.assertNull(xml.getElementByXpath(book1, "price"));

        // Here book[2] is the second book because XPath counts from 1, unlike the [n] of the
        // dotted paths.
        Element book2 = xml.getElementByXpath(xml.getRootElement(), "book[2]");
        Assert.assertTrue(xml.containsElement(book2, "price"));
        Assert.assertFalse(xml.containsElement(book1, "price"));
        Assert.assertTrue(xml.containsElements(book2, "title", "price"));
        Assert.assertFalse(xml.containsElements(book2, "price", "author"));
        // A title has no child elements, so even a single name gives false.
        Assert.assertFalse(xml.containsElements(secondTitle, "x"));
        Assert.assertTrue(xml.containsAttribute(book1, "lang"));
        // Every listed attribute must be present; book2 has id but no lang.
        Assert.assertFalse(xml.containsAttributes(book2, "id", "lang"));
        Map<String, String> attributes = xml.getAttributeInfo(book1);
        // The two entries are the first book's id and lang.
        Assert.assertEquals(attributes.size(), 2);
        Assert.assertEquals(attributes.get("lang"), "en");
    }

    @Test
    public void createEditAndSave() throws Exception {
        File dir = Files.createTempDirectory("xml").toFile();
        String path = new File(dir, "new.xml").getPath();
        XmlUtil xml = XmlUtil.getNewInstance();
        // The new document with root shop stays loaded in xml, and the calls below build on its
        // root.
        Assert.assertTrue(xml.createXMLFile("shop", path));
        Element item = xml.addElement(xml.getRootElement(), "item", "pen");
        xml.addAttribute(item, "sku", "s1");
        // Modifying and then updating the text replaces the earlier values, so the reread file
        // must show s2 and ink, not s1 and pen.
        xml.modifyAttribute(item, "sku", "s2");
        xml.updateElementText(item, "ink");
        Assert.assertTrue(xml.saveXMLFile(path));

        XmlUtil saved = XmlUtil.getXMLInstance(path);
        Element reread = saved.getElementFromRoot("/shop.item");
        Assert.assertEquals(reread.getText(), "ink");
        Assert.assertEquals(saved.getAttributeValue(reread, "sku"), "s2");
        Assert.assertTrue(saved.formatXmlDocument("UTF-8").contains("<item sku=\"s2\">ink</item>"));

        String parsedPath = new File(dir, "parsed.xml").getPath();
        Assert.assertTrue(xml.parseStringToXML(BOOKS, parsedPath));
        // Each getXMLInstance call reads the file into a separate instance.
        Assert.assertEquals(XmlUtil.getXMLInstance(parsedPath).getAllSubElements(XmlUtil.getXMLInstance(parsedPath).getRootElement()).size(), 2);
        // An unclosed tag makes parsing fail, which is reported as false.
        Assert.assertFalse(xml.parseStringToXML("<broken>", new File(dir, "broken.xml").getPath()));

        // Whitespace-only text is kept: line breaks follow the opening tag and the b element, and
        // the trailing space stays before the closing tag.
        Assert.assertEquals(xml.formatXmlString("<a> <b>x</b> </a>"), "<a>\n <b>x</b>\n \n</a>");
        // A root without children formats to the empty string.
        Assert.assertEquals(xml.formatXmlString("<a/>"), "");
    }
}
