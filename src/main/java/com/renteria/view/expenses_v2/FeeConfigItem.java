/*
 * Holds one fee type's configuration (type, name, unit, max), built by hand or from JSON. The
 * hand-built form trims the name, so the name must not be null, and leaves max at 0. The JSON form
 * defaults max to 10000, and both default the unit to "月".
 */
package com.renteria.view.expenses_v2;

import org.json.JSONObject;

//费用配置的子类
public class FeeConfigItem {

  private int _type;

  public int getType() {
    return _type;
  }

  public void setType(int type) {
    this._type = type;
  }

  private String _name;

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    this._name = name;
  }

  private String _unit;

  public String getUnit() {
    return _unit;
  }

  public void setUnit(String unit) {
    this._unit = unit;
  }

  private double _max;

  public double getMax() {
    return _max;
  }

  public void setMax(double max) {
    this._max = max;
  }

  public FeeConfigItem(int type, String name) {
    _type = type;
    _name = name.trim();
    _unit = "月";
  }

  public FeeConfigItem(JSONObject jsonObject) {
    if (jsonObject != null) {
      _type = jsonObject.optInt("type", 0);
      _name = jsonObject.optString("name");
      _unit = jsonObject.optString("unit", "月");
      _max = jsonObject.optDouble("max", 10000);
    }
  }
}
