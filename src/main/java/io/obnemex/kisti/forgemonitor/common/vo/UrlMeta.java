/*
 * Carries every field of one monitored URL and is passed whole to the insert, update and lookup
 * calls of the persistence managers. type decides which node may add the URL: the central node
 * accepts only CENTRAL URLs and the dist node only DIST ones. A dist node's effective URLs are the
 * CENTRAL URLs whose nodeId is its own public key, plus its DIST URLs.
 */
package io.obnemex.kisti.forgemonitor.common.vo;

import java.time.LocalDate;

/**
 * One monitored URL. urlId is also the wallet address of its original jobs, and inspectionAddress
 * the wallet address of its current jobs.
 */
public class UrlMeta {
	/**
	 * For DIST URLs the tests use a random UUID here instead of a wallet address.
	 */
	private String urlId;
	private String name;
	private String address;
	private LocalDate startDate;
	private LocalDate endDate;
	private NodeType type;
	private boolean active;
	/**
	 * The public key of the node that watches the URL. A dist node treats a CENTRAL URL as its own
	 * only when this equals its key; other nodes' URLs still appear in its full URL list.
	 */
	private String nodeId;
	private String inspectionAddress;

	public String getUrlId() {
		return urlId;
	}

	public void setUrlId(String urlId) {
		this.urlId = urlId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalDate getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDate endDate) {
		this.endDate = endDate;
	}

	public NodeType getType() {
		return type;
	}

	public void setType(NodeType type) {
		this.type = type;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getInspectionAddress() {
		return inspectionAddress;
	}

	public void setInspectionAddress(String inspectionAddress) {
		this.inspectionAddress = inspectionAddress;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("UrlMeta [urlId=");
		builder.append(urlId);
		builder.append(", name=");
		builder.append(name);
		builder.append(", address=");
		builder.append(address);
		builder.append(", startDate=");
		builder.append(startDate);
		builder.append(", endDate=");
		builder.append(endDate);
		builder.append(", type=");
		builder.append(type);
		builder.append(", active=");
		builder.append(active);
		builder.append(", nodeId=");
		builder.append(nodeId);
		builder.append(", inspectionAddress=");
		builder.append(inspectionAddress);
		builder.append("]");
		return builder.toString();
	}
}
