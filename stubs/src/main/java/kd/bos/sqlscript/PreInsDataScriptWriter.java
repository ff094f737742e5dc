// Stand-in for the platform's PreInsDataScriptWriter: inserts the rows of a preset-data XML file into the embedded
// database. Format: each child of the root element is one row, named after its table, its attributes the columns:
//   <data><T_X_ITEM FID="1" FNAME="first"/><T_X_ITEM FID="2" FNAME="second"/></data>
package kd.bos.sqlscript;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class PreInsDataScriptWriter {
    public void insertPreInsData(InputStream in) {
        Node root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("bos.preinsdata.read", "cannot read the preset data: %s"), e.getMessage());
        }
        for (Node row = root.getFirstChild(); row != null; row = row.getNextSibling()) {
            if (row.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            NamedNodeMap attributes = row.getAttributes();
            StringBuilder columns = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            Object[] values = new Object[attributes.getLength()];
            for (int i = 0; i < values.length; i++) {
                columns.append(i == 0 ? "" : ", ").append(attributes.item(i).getNodeName());
                marks.append(i == 0 ? "?" : ", ?");
                values[i] = attributes.item(i).getNodeValue();
            }
            DB.execute(DBRoute.basedata, "INSERT INTO " + row.getNodeName() + " (" + columns + ") VALUES (" + marks + ")", values);
        }
    }
}
