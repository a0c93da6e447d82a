/*
 * Reads the configuration parameters of one group through MGECoreParameter.getParameter and casts
 * them to String, BigDecimal or Boolean. The required variants throw an MGEModelException naming
 * the parameter when the value is null. The static helpers build a one-off instance for a single
 * read.
 */
package br.com.meldaria.movautomaticos.model.utils;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class MGEParameters
{
  /**
   * Every lookup made by this instance uses this group.
   */
  private String groupName;
  
  public MGEParameters(String groupName)
  {
    this.groupName = groupName;
  }
  
  private Object getParam(String paramName)
    throws Exception
  {
    return MGECoreParameter.getParameter(this.groupName, paramName);
  }
  
  /**
   * Only null fails; an empty string or a zero passes.
   */
  private void required(String paramName, Object param)
    throws Exception
  {
    if (param == null) {
      throw new MGEModelException("O parametro \"" + paramName + "\" não foi configurado.");
    }
  }
  
  /**
   * Each static helper creates a new instance per call, so nothing is cached between reads.
   */
  public static String asString(String groupName, String paramName)
    throws Exception
  {
    MGEParameters p = new MGEParameters(groupName);
    return p.asString(paramName);
  }
  
  public static String requiredAsString(String groupName, String paramName)
    throws Exception
  {
    MGEParameters p = new MGEParameters(groupName);
    return p.requiredAsString(paramName);
  }
  
  public static BigDecimal asBigDecimal(String groupName, String paramName)
    throws Exception
  {
    MGEParameters p = new MGEParameters(groupName);
    return p.asBigDecimal(paramName);
  }
  
  public static BigDecimal requiredAsBigDecimal(String groupName, String paramName)
    throws Exception
  {
    MGEParameters p = new MGEParameters(groupName);
    return p.requiredAsBigDecimal(paramName);
  }
  
  public static Boolean asBoolean(String groupName, String paramName)
    throws Exception
  {
    MGEParameters p = new MGEParameters(groupName);
    return p.asBoolean(paramName);
  }
  
  /**
   * Returns a Boolean by boxing the primitive boolean from the instance method of the same name.
   */
  public static Boolean requiredAsBoolean(String groupName, String paramName)
    throws Exception
  {
    MGEParameters p = new MGEParameters(groupName);
    return p.requiredAsBoolean(paramName);
  }
  
  public String asString(String paramName)
    throws Exception
  {
    // The cast throws ClassCastException when the stored value has another type.
    return (String)getParam(paramName);
  }
  
  public String requiredAsString(String paramName)
    throws Exception
  {
    String param = asString(paramName);
    required(paramName, param);
    
    return param;
  }
  
  public BigDecimal asBigDecimal(String paramName)
    throws Exception
  {
    // As with asString, a value of another type fails the cast instead of being converted.
    return (BigDecimal)getParam(paramName);
  }
  
  public BigDecimal requiredAsBigDecimal(String paramName)
    throws Exception
  {
    BigDecimal param = asBigDecimal(paramName);
    required(paramName, param);
    
    return param;
  }
  
  public Boolean asBoolean(String paramName)
    throws Exception
  {
    return (Boolean)getParam(paramName);
  }
  
  public boolean requiredAsBoolean(String paramName)
    throws Exception
  {
    Boolean param = asBoolean(paramName);
    required(paramName, param);
    
    // Reaching booleanValue means required passed, so param is not null here.
    return param.booleanValue();
  }
}
