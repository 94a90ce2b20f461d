/*
 * Connects this node to a blockchain, checks its identity there, and then hands job results,
 * keywords and node-registry operations to one manager per kind of data. The constructor only
 * stores the role and the config. init() must run before any other method: it reads the private
 * key, derives the public key, builds one BlockchainClient and one selfNode, and passes both to
 * every manager, then checks the locally configured role against the node list stored on the
 * chain. Most interface methods forward directly to a manager. Both insert methods are
 * synchronized on the handler, so at most one insert runs through it at a time.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import io.obnemex.apache.commons.codec.binary.Hex;
import io.obnemex.bitcoinj.core.Address;
import io.obnemex.bitcoinj.core.Utils;
import io.obnemex.bitcoinj.params.MainNetParams;
import io.obnemex.coinstack.ECKey;
import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.exception.MalformedInputException;
import io.obnemex.kisti.forgemonitor.common.misc.HashUtil;
import io.obnemex.kisti.forgemonitor.common.vo.KeywordInfo;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.config.BlockChainConfig;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoinstackBasedBlockHandler implements BlockChainHandler {

    private Logger log = LoggerFactory.getLogger(CoinstackBasedBlockHandler.class);
    /**
     * Role taken from the local config; checkIdentification rejects it if the chain lists this key
     * under a different role.
     */
    private final NodeType designatedType;
    private BlockChainConfig config;
    /**
     * Key text exactly as read from the file, including any trailing newline. It is used to build
     * the client and is passed again to the coin fill and compaction calls.
     */
    protected String privateKey;
    /**
     * Hex of the compressed public key derived from privateKey; this is the value matched against
     * node entries on the chain.
     */
    private String publicKey;
    /**
     * The one instance passed to every manager. checkIdentification fills in its name, description
     * and central node id after the managers are built.
     */
    private BlockchainNode selfNode;

    protected BlockchainClient bcClient;
    protected NodeManager nodeManager;
    protected AdmConfigManager admConfigManager;
    private URLManager urlManager;
    private KeywordManager keywordManager;
    private CollectionManager collectionManager;
    private InspectionManager inspectionManager;

    public CoinstackBasedBlockHandler(NodeType nodeType, BlockChainConfig config) {
        this.designatedType = nodeType;
        this.config = config;
    }

    /**
     * Any failure here, such as a bad key path, a malformed key or a role conflict, is thrown
     * unchecked and leaves the handler only partly initialized.
     */
    public CoinstackBasedBlockHandler init() {
        this.privateKey = getPrivateKeyFromFile(config.getPrivateKeyPath());
        try {
            // Passing true requests the compressed public key encoding.
            this.publicKey = Hex.encodeHexString(ECKey.derivePubKey(privateKey, true));
        } catch (MalformedInputException e) {
            throw new RuntimeException("Failed to initialize blockchain client. ", e);
        }
        log.info("Using Key file {} , and putblic key is {} . ", config.getPrivateKeyPath(), publicKey);

        this.selfNode = new BlockchainNode();
        // Stays null unless checkIdentification finds a central node for a DIST node.
        selfNode.setCentralNodeId(null);
        selfNode.setPubKey(publicKey);
        selfNode.setRole(designatedType);

        bcClient = new BlockchainClient(privateKey, config.getEndpointAddress());
        this.nodeManager = new NodeManager(publicKey, selfNode, bcClient);
        this.admConfigManager = new AdmConfigManager(selfNode, bcClient);
        this.urlManager = new URLManager(selfNode, bcClient);
        this.keywordManager = new KeywordManager(selfNode, bcClient);
        this.collectionManager = new CollectionManager(selfNode, bcClient);
        this.inspectionManager = new InspectionManager(selfNode, bcClient);

        // verify this node's role against the node list on the blockchain
        checkIdentification();
        
        // Returning this lets callers write new CoinstackBasedBlockHandler(type, config).init().
        return this;
    }

    /**
     * Scans the whole node list; if several entries share this key, or several are CENTRAL, the
     * last one wins. Example: the list is [A CENTRAL, B DIST], this node is B and it is configured
     * as DIST, so B's name and description are copied and centralNodeId becomes A's key.
     */
    private void checkIdentification() {

        String centralNodePubKey = null;
        List<BlockchainNode> nodeList = nodeManager.load();
        BlockchainNode matchedNode = null;
        for (BlockchainNode blockchainNode : nodeList) {
            if (blockchainNode.getPubKey().equals(publicKey)) {
                matchedNode = blockchainNode;
            }
            if (NodeType.CENTRAL.equals(blockchainNode.getRole())) {
                centralNodePubKey = blockchainNode.getPubKey();
            }
        }

        // An unregistered key is accepted only for a CENTRAL node, such as on its first start
        // before it is listed; any other role fails.
        if (null == matchedNode) {
            if (NodeType.CENTRAL.equals(selfNode.getRole())) {
                // ok.. first time
            } else {
                throw new IllegalStateException("Not registered Node");
            }
            return;
        }

        if (matchedNode.getRole().equals(designatedType)) {
            selfNode.setNodeName(matchedNode.getNodeName());
            selfNode.setDescription(matchedNode.getDescription());
            // Only DIST nodes record a central node; a CENTRAL node keeps a null centralNodeId.
            if (NodeType.DIST.equals(selfNode.getRole())) {
                if (null == centralNodePubKey) {
                    throw new IllegalStateException("No central node is defined in blockchain network.");
                }
                selfNode.setCentralNodeId(centralNodePubKey);
            }
        } else {
            throw new IllegalStateException("Invalid configuration. This node shoud be " + matchedNode.getRole() + " in blockchain network configuration, but actually configured to " + designatedType + " in local config file.");
        }

    }


    /**
     * Reads the whole file as UTF-8 with no trimming. A missing path or a directory, and any read
     * error, become IllegalArgumentException.
     */
    protected String getPrivateKeyFromFile(String filePath) {
        File pkFile = new File(filePath);
        if (pkFile.exists() && pkFile.isFile()) {
            try {
                return Files.toString(pkFile, Charsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid private Key file " + pkFile, e);
            }
        } else {
            throw new IllegalArgumentException("Invalid private Key path " + filePath);
        }
    }

    @Override
    public AdmConfigManager getAdmConfigManager() {
        return admConfigManager;
    }

    @Override
    public URLManager getUrlManager() {
        return urlManager;
    }

    @Override
    public CollectionManager getCollectionManager() {
        return collectionManager;
    }

    @Override
    public InspectionManager getInspectionManager() {
        return inspectionManager;
    }

    /**
     * Skips CENTRAL entries and asks the client to top up every other node's wallet. The minimum
     * balance is BlockchainClient.ONE_BITCOIN and the fill amount is four times that. A failure
     * for one node is logged and the loop continues, so the final count includes only successful
     * calls.
     */
    @Override
    public void giveCoinsToDist() {
        List<BlockchainNode> nodeList = nodeManager.load();
        long minBalanceSatoshi = BlockchainClient.ONE_BITCOIN;
        long toFillSatoshi = minBalanceSatoshi * 4;
        int distNodeCount=0;
        for (BlockchainNode blockchainNode : nodeList) {
            if (NodeType.CENTRAL.equals(blockchainNode.getRole())) {
                continue;
            }
            // Mainnet address built from the SHA-256 then RIPEMD-160 hash of the node's public key
            // bytes.
            Address address = new Address(MainNetParams.get(), Utils.sha256hash160(HashUtil.hexToBytes(blockchainNode.getPubKey())));
            String walletAddress = address.toString();
            try {
                log.info("Filling {} satoshi to node {}.", toFillSatoshi, blockchainNode.getPubKey());
                bcClient.checkAndFillCoin(privateKey, walletAddress, toFillSatoshi, minBalanceSatoshi);
                distNodeCount++;
            } catch (CoinStackException e) {
                log.warn("Failed to fill balance to {} ", walletAddress, e.getDetailedMessage());
            } catch (IOException e) {
                log.warn("Failed to fill balance to {} ", walletAddress, e);
            }
        }
        log.info("Distributed coins to {} dist nodes", distNodeCount);
    }

    @Override
    public void compactMiningNodeWallet() {
        try {
            // Compacts the outputs held at this node's own address. Client errors are rethrown as
            // IllegalStateException.
            bcClient.compactUTXOs(privateKey,ECKey.deriveAddress(privateKey), 10_000_000_000l);
        } catch (CoinStackException e) {
            throw new IllegalStateException(e.getDetailedMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    public synchronized String insertOriginalJobMeta(UrlMeta url, OriginalJobResult jobMeta) {
        return collectionManager.putReturningHash(url, jobMeta);
    }

    @Override
    public OriginalJobResult getRecentOriginalJobMeta(UrlMeta url) {
        return collectionManager.getRecent(url);
    }

    @Override
    public OriginalJobResult getOriginalJobMeta(UrlMeta url, String txHash) {
        // The lookup uses txHash alone; url plays no part in it.
        return collectionManager.get(txHash);
    }

    @Override
    public synchronized String insertCurrentJobMeta(UrlMeta url, CurrentJobResult jobMeta) {
        return inspectionManager.putReturningHash(url,jobMeta);
    }

    @Override
    public CurrentJobResult getCurrentJobMeta(UrlMeta urlMeta, String txHash) {
        // A null result is returned unchanged; otherwise the requested hash is written onto it.
        CurrentJobResult jobResult = inspectionManager.get(txHash);
        if(null!=jobResult) {
            jobResult.setTxHash(txHash);
        }
        return jobResult;
    }

    @Override
    public String getCurrentKeywordStamp() {
        // Returns the single entry fetched from offset 0 of the keyword history, or an empty
        // string when there is none.
        List<String> history = keywordManager.txHistory(0, 1);
        if (history.isEmpty()) {
            return "";
        } else {
            return history.get(0);
        }
    }

    @Override
    public List<KeywordInfo> getKeywordList() {
        return  keywordManager.load(null);
    }

    @Override
    public void updateKeywords(List<KeywordInfo> newList) {
        keywordManager.update(newList);
    }

    @Override
    public List<BlockchainNode> getNodeList() {
        return nodeManager.load();
    }

    @Override
    public void addNode(BlockchainNode node) {
        nodeManager.registerNode(node);
    }

    @Override
    public void updateNode(BlockchainNode node) {
        nodeManager.updateNode(node);
    }

    @Override
    public void deleteNode(String nodePubKey) {
        nodeManager.deleteNode(nodePubKey);
    }

    public BlockchainNode getSelfNode() {
        return selfNode;
    }

}
