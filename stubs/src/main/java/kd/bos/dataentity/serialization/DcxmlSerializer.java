// Stand-in for the platform's DcxmlSerializer: reads XML into the objects of its binder (element name -> class). A deploy
// file is one DeployMetadata:
//   <DeployMetadata id="f1" version="2">
//     <designMetas>
//       <DesignFormMeta id="f1" number="x_bill" modelType="BillFormModel" bizappId="a1" entityId="f1" devType="0"
//           parentId="" inheritPath="" isv="x"><data>design content JSON</data></DesignFormMeta>
//       <DesignFormMetaL id="f1" localeId="zh_CN" name="Bill"/>
//       <DesignEntityMeta .../> <DesignEntityMetaL .../>
//     </designMetas>
//   </DeployMetadata>
// An element named in the binder is a new object of that class; its attributes and its child elements without element
// children set the properties of their names; a child element with element children fills the list property of its name.
package kd.bos.dataentity.serialization;

import java.io.StringReader;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DcxmlSerializer {
    private final Map<String, Class<?>> binder;

    public DcxmlSerializer(Map<String, Class<?>> binder) {
        this.binder = binder;
    }

    public void setColloctionIgnorePKValue(boolean ignore) {
        // The design rows carry no collection pk of their own (FPKID is made from FID and locale): nothing to ignore.
    }

    public Object deserializeFromString(String xml, Object entity) {
        try {
            return read(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.dcxml.read", "cannot read the xml: %s"), e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private Object read(Element element) throws Exception {
        Class<?> cls = binder.get(element.getTagName());
        if (cls == null) {
            throw new KDException(new ErrorCode("bos.dcxml.type", "no class bound to %s"), element.getTagName());
        }
        Object bean = cls.getDeclaredConstructor().newInstance();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            BeanUtils.setProperty(bean, attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            boolean list = false;
            for (Node item = child.getFirstChild(); item != null; item = item.getNextSibling()) {
                if (item instanceof Element) {
                    ((Collection<Object>) PropertyUtils.getProperty(bean, child.getNodeName())).add(read((Element) item));
                    list = true;
                }
            }
            if (!list) {
                BeanUtils.setProperty(bean, child.getNodeName(), child.getTextContent());
            }
        }
        return bean;
    }
}
