/*
 * Plain holder for one row of the profile table; DatabaseProvider writes every field but id.
 * CalculateHelper reads gender, height and weight for burn and stride, and uses defaults when the
 * profile is missing or height or weight is 0.
 */
package com.selmemex.max.been;

/** A user profile, looked up by name. Day begin and end are whole hours. */
public class Profile {
	/**
	 * Not written by insertProfile or updateProfile; SQLite assigns it on insert, so query by name
	 * to learn it.
	 */
	private int id;
	private String name;
	private int gender;
	private String language;
	private double height;
	private double weight;
	private int datetimeBegin;
	private int datetimeEnd;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public int getDatetimeBegin() {
		return datetimeBegin;
	}

	public void setDatetimeBegin(int datetimeBegin) {
		this.datetimeBegin = datetimeBegin;
	}

	public int getDatetimeEnd() {
		return datetimeEnd;
	}

	public void setDatetimeEnd(int datetimeEnd) {
		this.datetimeEnd = datetimeEnd;
	}
}
