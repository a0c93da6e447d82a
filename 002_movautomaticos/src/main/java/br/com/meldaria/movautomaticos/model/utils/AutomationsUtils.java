/*
 * Static helpers for automation filters and entity fields. concatExp joins a key filter with an
 * optional extra expression. validaLicenca rejects any value outside a fixed list. getFieldsAdc
 * returns an entity's non-transient field names that contain AD_.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class AutomationsUtils {

    public static String concatExp(String exp1, String exp2) {
        // Both parts are wrapped in parentheses so an OR inside either one cannot change the
        // meaning of the AND. An empty or null second part returns the first unchanged.
        if (StringUtils.getEmptyAsNull(exp2) != null) {
            return "(" + exp1 + ") AND (" + exp2 + ")";
        }

        return exp1;
    }

    public static void validaLicenca(String c) throws Exception {
        ArrayList<String> l = new ArrayList();
        l.add("27275197000128");
        l.add("35971738000180");
        l.add("05038925000145");
        l.add("00337010000117");
        l.add("03607073000134");
        l.add("31750870000101");
        l.add("58668187000186");
        l.add("26314062000161");
        l.add("03562171000100");
        l.add("39272778000195");
        l.add("39315072000163");
        l.add("30743538000157");
        l.add("23088810000147");
        l.add("04920643000104");
        l.add("04920643000376");
        l.add("04920643000457");
        l.add("04920643000295");

        // This is an exact string match, so the value must have the same digits-only form as the
        // list entries.
        if (!l.contains(c)) {
            throw new Exception(" Erro no sistema ERROVALLIC");
        }
    }

    public static ArrayList<String> getFieldsAdc(String entityName) throws Exception {

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO dao = dwfFacade.getDAOInstance(entityName);

        StringBuffer fields = new StringBuffer();
        ArrayList<String> fieldsAdc = new ArrayList();
        Map allFields = dao.getSQLProvider().getAllFieldsByName();
        Iterator it = allFields.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();
            // Transient fields are skipped, so they are never returned even when their name
            // contains AD_.
            if (epd.getField().isTransient()) {
                continue;
            }
            if (fields.length() > 0) {
                fields.append(",");
            }
            // Any name that contains AD_ is collected, not only names that start with it.
            if (entry.getKey().toString().indexOf("AD_") >= 0) {
                fieldsAdc.add(entry.getKey().toString());
            }
            fields.append(entry.getKey());
        }
        return fieldsAdc;
    }
}
