/*
 * Maps each form-item setting constant to the exact string key it stands for. The key is stored in
 * one field by the private constructor and read back through getValue. The key text is never
 * derived from the constant name: every key differs from name() in letter case, and some also
 * differ in wording. Code that needs the key must therefore call getValue; name() or valueOf on a
 * key string will not match.
 */
package com.aldaro.pbx.common.meta.form;

public enum MetaFormItemSettingField {

	ADDEMPTYOPTION("addEmptyOption"),
	EMPTYOPTIONVALUE("emptyOptionValue"),
	EMPTYOPTIONLANGKEY("emptyOptionLangKey"),
	ADDTITLEKEY("addTitleKey"),
	ADDMULTIPLE("addMultiple"),
	BORDER("border"),
	/**
	 * The constant's spelling differs from its key, so a search for the key text will not find
	 * this name.
	 */
	BLULRBCONTENT("blurbContent"),
	CELLSTYLE("cellStyle"),
	COLSPAN("colSpan"),
	/**
	 * The constant name is singular but the key is plural, so "colWidths" is what getValue
	 * returns.
	 */
	COLWIDTH("colWidths"),
	DEFAULTVALUE("defaultValue"),
	DEFAULTVALUEBOOLEAN("defaultValueBoolean"),
	DEFERRED("deferred"),
	DISABLE("disable"),
	DEFAULTTOFIRSTOPTION("defaultToFirstOption"),
	AUTOFITWIDTH("autoFitWidth"),
	HEADERWRAP("headerWrap"),
	DONOTADDDELETE("doNotAddDelete"),
	DONOTADD("doNotAdd"),
	DONOTDELETE("doNotDelete"),
	DONOTSHOW("doNotShow"),
	DONOTSHOWNUMBERS("doNotShowNumbers"),
	ADDBUTTONINROW("addButtonInRow"),
	ADDBUTTONINROWICON("addButtonInRowIcon"),
	ADDBUTTONINROWCELLICON("addButtonInRowCellIcon"),
	ADDBUTTONINROWPROMPT("addButtonInRowPrompt"),
	EDITBUTTONINROW("editButtonInRow"),
	EDITBUTTONINROWICON("editButtonInRowIcon"),
	EDITBUTTONINROWCELLICON("editButtonInRowCellIcon"),
	EDITBUTTONINROWPROMPT("editButtonInRowPrompt"),
	VIEWBUTTONINROW("viewButtonInRow"),
	VIEWBUTTONINROWICON("viewButtonInRowIcon"),
	VIEWBUTTONINROWCELLICON("viewButtonInRowCellIcon"),
	VIEWBUTTONINROWPROMPT("viewButtonInRowPrompt"),
	ENDROW("endRow"),
	ERRORSHOWTYPE("errorShowType"),
	EXPANDED("expanded"),
	CANREORDERRECORDS("canReorderRecords"),
	EXCLUDEALREADYSELECTEDFROMVALUEMAP("excludeAlreadySelectedFromValueMap"),
	FINALVALUE("finalValue"),
	FOCUSONTHISITEM("focusOnThisItem"),
	FORMITEMICONSRC("formItemIconSrc"),
	GROUPTITLE("groupTitle"),
	HEADERHEIGHT("headerHeight"),
	HEADERSPAN("headerSpan"),
	HEIGHT("height"),
	HINT("hint"),
	HINTSTYLE("hintStyle"),
	HORIZALIGN("horizAlign"),
	ICON("icon"),
	INCLUDEFORMMETAKEYVALUE("includeFormMetaKeyValue"),
	ITEMSTYLE("itemStyle"),
	KEYPRESSFILTER("keyPressFilter"),
	LOOKUPDISPLAYFIELD("lookupDisplayField"),
	/**
	 * The constant name shares no wording with its key, which is "refObject". Look this one up by
	 * constant, not by guessing the key from the name.
	 */
	LOOKUPREF("refObject"),
	LOOKUPVALUEFIELD("lookupValueField"),
	/**
	 * The key is all lower case, unlike the camel-case keys around it. Any comparison against
	 * "maxLength" would not match.
	 */
	MAXLENGTH("maxlength"),
	MULTIPLE("multiple"),
	NAME("name"),
	NOCACHE("noCache"),
	NOTSHOWTITLE("notShowTitle"),
	NUMCOLS("numCols"),
	OPERATORID("operatorId"),
	PADDING("padding"),
	PARAMETERS("parameters"),
	PARENTFORMNAME("parentFormName"),
	PARENTITEMNAME("parentItemName"),
	DONOTEDITINROW("doNotEditInRow"),
	ISONLYSELECTED("isOnlySelected"),
	PROMPT("prompt"),
	REDRAWONCHANGE("redrawOnChange"),
	REFNOCACHE("refNoCache"),
	REFMANUALCACHE("refManualCache"),
	READONLY("readOnly"),
	REMOVETITLEKEY("removeTitleKey"),
	REPLACEOTHERCHILDREN("replaceOtherChildren"),
	REQUIRED("required"),
	REQUIREDMESSAGE("requiredMessage"),
	CONFIRMATIONMESSAGE("confirmationMessage"),
	CONFIRMATIONQUESTION("confirmationQuestion"),
	ROWSPAN("rowSpan"),
	SECTIONNAME("sectionName"),
	SELECTIONSTYLE("selectionStyle"),
	SELECTIONAPPEARANCE("selectionAppearance"),
	SHOWDESCRIPTION("showDescription"),
	SHOWALLOPTIONS("showAllOptions"),
	ADDUNKNOWNVALUES("addUnknownValues"),
	TEXTMATCHSTYLE("textMatchStyle"),
	DESCRIPTIONKEY("descriptionKey"),
	SHOWFILTEREDITOR("showFilterEditor"),
	SHOWEDGES("showEdges"),
	SHOWIFCONDITION("showIfCondition"),
	SHOWONLYIF("showOnlyIf"),
	STARTROW("startRow"),
	TABTITLEKEY("tabTitleKey"),
	TITLEALIGN("titleAlign"),
	TITLEASLABEL("titleAsLabel"),
	TITLEKEY("titleKey"),
	WRAPTITLE("wrapTitle"),
	TITLEORIENTATION("titleOrientation"),
	TITLESTYLE("titleStyle"),
	TITLESUFFIX("titleSuffix"),
	TITLEVALIGN("titleVAlign"),
	TOENDOFDAY("toEndOfDay"),
	TYPE("type"),
	VALIDATORS("validators"),
	VALUE("value"),
	VALUEMAP("valueMap"),
	VERTALIGN("vertAlign"),
	VERTICAL("vertical"),
	WIDTH("width"),
	WRAPWITH("wrapWith"),
	ISLANGKEY("isLangKey"),
	ISSELECTALLBYDEFAULT("isSelectAllByDefault"),
	PICKLISTHEIGHT("pickListHeight"),
	EXCLUDEFROMCRITERIA("excludeFromCriteria"),
	NOUPLOAD("noUpload"),
	DELETEOBJECT("deleteObject"),
	DELETEPK("deletePK"),
	COLUMNHEADERKEYS("columnHeaderKeys");
		
	
	/**
	 * Set only in the constructor and never reassigned, so each constant's key stays fixed for the
	 * life of the program.
	 */
	private String value;
	
	private MetaFormItemSettingField(String value) {
		this.value = value;
	}
	
	/**
	 * Returns the key given at declaration, for example "addEmptyOption" for ADDEMPTYOPTION. This
	 * differs from name(), which would give "ADDEMPTYOPTION".
	 */
	public String getValue(){
		return this.value;
	}

}
