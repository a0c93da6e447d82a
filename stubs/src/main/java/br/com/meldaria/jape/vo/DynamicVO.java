package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

/**
 * Stand-in of the ERP host's value object (not the host's own code): properties by name, dotted
 * paths resolved through the entity's references. Implemented by standin.ObjetoValor.
 */
public interface DynamicVO extends EntityVO {
	BigDecimal asBigDecimal(String prop);
	BigDecimal asBigDecimalOrZero(String prop);
	byte[] asBlob(String prop);
	boolean asBoolean(String prop);
	char[] asClob(String prop);
	Collection asCollection(String prop);
	double asDouble(String prop);
	DynamicVO asDymamicVO(String prop);
	int asInt(String prop);
	long asLong(String prop);
	String asString(String prop);
	Timestamp asTimestamp(String prop);
	DynamicVO buildClone();
	void clean();
	void clearReferences();
	boolean containsProperty(String name);
	void copyPersistentPropertiesTo(DynamicVO other);
	boolean dataEquals(Object otherData);
	boolean equals(DynamicVO vo);
	String getElementName();
	Object getPrimaryKey();
	Object getProperty(String name);
	Object getUserObject();
	String getValueObjectID();
	boolean isDeleted();
	boolean isProxyProperty(String name);
	/** The names of the properties the object holds. */
	Iterator iterator();
	void lock(String propertyName);
	void resolveProxies();
	void setAceptTransientProperties(boolean b);
	void setDeleted(boolean deletedStatus);
	void setElementName(String name);
	void setPrimaryKey(Object primaryKey);
	void setProperty(String name, Object value);
	void setUserObject(Object value);
	/** A view of this same object through the given interface. */
	DynamicVO wrapInterface(Class c);
}
