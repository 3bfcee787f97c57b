package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.List;

/**
 * One row of the settings screen: a header, a switch (setting, a BooleanSetting), text inputs
 * (settings, StringSettings) or a navigation row (the row's action).
 */
public class SettingsRow extends TableRow {

	public enum RowStyle {
		@SerializedName("none") NONE,
		@SerializedName("header") HEADER,
		@SerializedName("switch") SWITCH,
		@SerializedName("textInput") TEXT_INPUT,
		@SerializedName("navigation") NAVIGATION
	}

	@Expose
	public Setting setting;

	@Expose
	public List<Setting> settings;

	/**
	 * Rows read without a style keep NONE.
	 */
	@Expose
	public RowStyle style = RowStyle.NONE;

	/**
	 * When set, the row's subtitle is this app constant.
	 */
	@Expose
	public String sapPropertyKey;

	public SettingsRow() {
	}

	public SettingsRow(Setting setting) {
		this.setting = setting;
		// Only a BooleanSetting makes a switch row; any other setting, or null, gives NONE.
		this.style = (setting instanceof BooleanSetting) ? RowStyle.SWITCH : RowStyle.NONE;
	}
}
