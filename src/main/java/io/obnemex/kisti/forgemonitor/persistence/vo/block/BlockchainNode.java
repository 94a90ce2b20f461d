package io.obnemex.kisti.forgemonitor.persistence.vo.block;

import io.obnemex.kisti.forgemonitor.common.vo.NodeType;

/**
 * One entry of the on-chain node registry. pubKey is the hex of the node's compressed public key,
 * and centralNodeId the pubKey of the central node that a dist node belongs to.
 */
public class BlockchainNode {
	private String pubKey;
	private NodeType role;
	private String nodeName;
	private String description;
	private String centralNodeId;

	public String getPubKey() {
		return pubKey;
	}

	public void setPubKey(String pubKey) {
		this.pubKey = pubKey;
	}

	public NodeType getRole() {
		return role;
	}

	public void setRole(NodeType role) {
		this.role = role;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCentralNodeId() {
		return centralNodeId;
	}

	public void setCentralNodeId(String centralNodeId) {
		this.centralNodeId = centralNodeId;
	}

	@Override
	public String toString() {
		return "BlockchainNode [pubKey=" + pubKey + ", role=" + role + ", nodeName=" + nodeName + ", description="
				+ description + ", centralNodeId=" + centralNodeId + "]";
	}
}
