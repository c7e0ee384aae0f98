/*
 * Holds a cause entry with an id, a type and one text each for en, de, fr and it. Both the
 * three-argument constructor and setTexts copy a single string into all four language fields, so
 * the four texts match until one of them is set separately.
 */
package com.ixdalio.mogoroad.model;

public class AnnounceCause {

	private int id;

	private int type;

	private String en;
	private String de;
	private String fr;
	private String it;

	public AnnounceCause() {

	}

	public AnnounceCause(int id, int type, String en) {
		super();
		this.id = id;
		this.type = type;
		this.en = en;
		this.de = en;
		this.fr = en;
		this.it = en;
	}

	/**
	 * Overwrites all four language texts with the same string.
	 */
	public void setTexts(String str) {
		setEn(str);
		setFr(str);
		setDe(str);
		setIt(str);
	}

	public String getDe() {
		return de;
	}

	public String getEn() {
		return en;
	}

	public String getFr() {
		return fr;
	}

	public int getId() {
		return id;
	}

	public String getIt() {
		return it;
	}

	public int getType() {
		return type;
	}

	public void setDe(String de) {
		this.de = de;
	}

	public void setEn(String en) {
		this.en = en;
	}

	public void setFr(String fr) {
		this.fr = fr;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIt(String it) {
		this.it = it;
	}

	public void setType(int type) {
		this.type = type;
	}

}
