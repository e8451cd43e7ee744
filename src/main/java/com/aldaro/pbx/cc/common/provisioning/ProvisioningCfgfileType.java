/*
 * Constant names double as the categories.txt option names and the JSON map keys for category
 * files.
 */
package com.aldaro.pbx.cc.common.provisioning;

/**
 * Kind of a configuration file of a provisioning category: COMMON files are shared by all phones
 * of the category, PHONE files are made for each phone.
 */
public enum ProvisioningCfgfileType {

	COMMON,
	PHONE;

}
