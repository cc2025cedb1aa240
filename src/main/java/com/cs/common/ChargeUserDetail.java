/*
 * Carries one charge record as a mutable value object: a party, amount, status, charge type,
 * created and updated times, retry count, subtype, reference id, error code and service id. Beyond
 * field access the class has no logic; the constructors and setters only assign, and toString
 * prints a subset.
 */
package com.cs.common;

import java.sql.Timestamp;

public class ChargeUserDetail {
	/**
	 * Fields have no access modifier, so any class in com.cs.common can read or write them
	 * directly, bypassing the accessors.
	 */
	int id;
	String a_party;
	double amount;
	int stat;
	int charge_type;
	Timestamp created;
	Timestamp updated;
	int retryCount;
	int subType;
	String refId;
	String errorCode;
	int serviceId;

	/**
	 * Every field starts at zero or null, the values Java would assign anyway, so the record has
	 * no a party and a zero amount until the setters run.
	 */
	public ChargeUserDetail() {
		this.id = 0;
		this.a_party = null;
		this.amount = 0.0D;
		this.stat = 0;
		this.charge_type = 0;
		this.created = null;
		this.updated = null;
		this.retryCount = 0;
		this.subType = 0;
		this.refId = null;
		this.errorCode = null;
		this.serviceId = 0;
	}

	/**
	 * Takes all twelve values in field order; the two Timestamp references are stored as passed.
	 */
	public ChargeUserDetail(int id, String a_party, double amount, int stat,
			int charge_type, Timestamp created, Timestamp updated, int retryCount,
			int subType, String refId, String errorCode, int serviceId) {
		this.id = id;
		this.a_party = a_party;
		this.amount = amount;
		this.stat = stat;
		this.charge_type = charge_type;
		this.created = created;
		this.updated = updated;
		this.retryCount = retryCount;
		this.subType = subType;
		this.refId = refId;
		this.errorCode = errorCode;
		this.serviceId = serviceId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAParty(String a_party) {
		this.a_party = a_party;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setStat(int stat) {
		this.stat = stat;
	}

	public void setChargeType(int charge_type) {
		this.charge_type = charge_type;
	}

	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setSubtype(int subType) {
		this.subType = subType;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	/**
	 * This name and setSubtype differ in case from their getters getErrorCode and getSubType, so
	 * callers must use these exact spellings.
	 */
	public void seterrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public int getId() {
		return id;
	}

	public String getAParty() {
		return a_party;
	}

	public double getAmount() {
		return amount;
	}

	public int getStat() {
		return stat;
	}

	public int getChargeType() {
		return charge_type;
	}

	public Timestamp getCreated() {
		return created;
	}

	public Timestamp getUpdated() {
		return updated;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public int getSubType() {
		return subType;
	}

	public String getRefId() {
		return refId;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public int getServiceId() {
		return serviceId;
	}

	/**
	 * Labels a_party as msisdn and prints only id, a_party, amount, created, updated and
	 * serviceId; stat, charge type, retry count, subtype, reference id and error code never appear
	 * in this output.
	 */
	public String toString() {
		return "User [id=" + id + ", msisdn=" + a_party + ", Amount=" + amount
				+ ", Created=" + created + ", Updated=" + updated
				+ ", Service Id=" + serviceId + "]";
	}
}
