/*
 * Records current inspection results as transactions sent to a URL's inspection address and reads
 * them back. Each result decoded by get carries the hash of the transaction it came from.
 * listByToken pages through that address's history 20 ids at a time, keeping results inside a
 * start-time window. It can also keep only one forged status.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import com.google.common.base.Preconditions;

import io.obnemex.coinstack.TransactionUtil;
import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.Output;
import io.obnemex.coinstack.model.Transaction;
import io.obnemex.kisti.forgemonitor.common.vo.ForgedStatus;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.tool.CrawlJobResultReverseComparator;
import io.obnemex.kisti.forgemonitor.persistence.vo.CurrentJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InspectionManager extends DataManager<CurrentJobResult> {

    public InspectionManager(BlockchainNode node, BlockchainClient client) {
        super(node, client);
    }

    /**
     * Only CENTRAL URLs are accepted, and the job's URL id must match the URL's. Either violation
     * throws IllegalArgumentException.
     */
    public String putReturningHash(UrlMeta url, CurrentJobResult jobResult) {
        Preconditions.checkArgument(url.getType() == NodeType.CENTRAL);
        Preconditions.checkArgument(url.getUrlId().equals(jobResult.getUrlId()));

        // Inspection results go to the separate inspection address, not to the URL id used for
        // original results.
        String urlWalletAddress = url.getInspectionAddress();

        try {
            // The result is serialized to JSON, wrapped in a signed transaction and broadcast. The
            // hash is computed locally from the signed transaction.
            String signedTx = client.createTx(urlWalletAddress, objectToByte(jobResult));
            client.sendTransaction(signedTx);
            return TransactionUtil.getTransactionHash(signedTx);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (CoinStackException e) {
            throw new RuntimeException(e.getDetailedMessage(), e);
        }
    }


    public CurrentJobResult get(String txId) {
        try {
            Transaction tx = client.getTransaction(txId);
            Output[] outputArray = tx.getOutputs();
            // Output 1 carries the payload, so fewer than two outputs means there is no data.
            if (outputArray.length < 2) {
                throw new IllegalStateException("Invalid blockchain data format. no data was found");
            }

            byte[] binData = outputArray[1].getData();


            try {
                CurrentJobResult job = byteToObject(binData, CurrentJobResult.class);
                // Stamps the transaction hash onto the result, so callers of listByToken get
                // hashes without any extra lookup.
                if(null!=job) {
                    job.setTxHash(txId);
                }
                return job;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Invalid data in url list. wrong data format");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (CoinStackException e) {
            // A not-found message from the service becomes IllegalArgumentException; other service
            // errors become RuntimeException.
            if (e.getMessage().startsWith("Requested resource not found")) {
                throw new IllegalArgumentException("transaction not found: " + txId);
            } else {
                throw new RuntimeException(e.getDetailedMessage(), e);
            }
        }
    }

    /**
     * A token earlier than toTime lowers the upper bound. A null forgedStatus keeps every status.
     * size caps the total number of results collected.
     */
    public List<CurrentJobResult> listByToken(UrlMeta urlMeta, ZonedDateTime token, int size, ZonedDateTime fromTime, ZonedDateTime toTime, ForgedStatus forgedStatus) {
        if( null != token &&  token.isBefore(toTime))
        {
            toTime = token;
        }

        ArrayList<CurrentJobResult> allList = new ArrayList<>();
        // The loop body is empty. Each call to fetchAndFill reads the page at the current offset,
        // and the offset then advances by 20.
        for(int offset = 0 ; fetchAndFill(urlMeta, fromTime, toTime, offset, size, allList, forgedStatus) ; offset+=DEFAULT_TXFETCH_SIZE) {
        };

        return allList;
    }


    /**
     * Decodes and sorts one page, then appends the results that fall in range and match the
     * status. Example: with limit 3 and forgedStatus set, a page whose in-range entries are
     * [match, other, match, match] adds three results and returns false.
     */
    private boolean fetchAndFill(UrlMeta urlMeta, ZonedDateTime lowerTime, ZonedDateTime upperTime, int offset, int limit, List<CurrentJobResult> toFill, ForgedStatus forgedStatus)
    {
        boolean hasMoreToFetch=true;
        List<String> txList = history(urlMeta, offset, DEFAULT_TXFETCH_SIZE);

        if(txList.size() < DEFAULT_TXFETCH_SIZE) {
            // no more.. this is the last fetch.
            hasMoreToFetch = false;
        }

        ArrayList<CurrentJobResult> fetchedList = new ArrayList<>(txList.size());
        for (String txId : txList) {
            fetchedList.add(get(txId));
        }
        Collections.sort(fetchedList, new CrawlJobResultReverseComparator());

        // filter by time before insert
        for (int i = 0; i < fetchedList.size(); i++) {
            CurrentJobResult jobResult = fetchedList.get(i);
            // The first entry older than lowerTime stops this page and all later paging.
            if(jobResult.getStartTime().isBefore(lowerTime)){
                hasMoreToFetch=false;
                break;
            }
            if(jobResult.getStartTime().isAfter(upperTime))
            {
                // skip entries newer than the upper bound
                continue;
            }

            // A status mismatch skips the entry but does not stop the scan, so later pages may
            // still be read.
            if(null != forgedStatus && (! forgedStatus.equals(jobResult.getForgedStatus()))) {
                continue;
            }

            toFill.add(jobResult);

            if( toFill.size() >= limit ) {
                hasMoreToFetch = false;
                break;
            }
        }
        return hasMoreToFetch;
    }

    /**
     * Reads the inspection address's history and returns a fresh mutable list, which is empty when
     * there are no transactions.
     */
    public List<String> history(UrlMeta url, int from, int limit) {
        try {
            List<String> txIdList = client.getHistory(url.getInspectionAddress(), from, limit);
            if (txIdList.size() == 0) {
                return new ArrayList<>();

            }
            return new ArrayList<>(txIdList);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (CoinStackException e) {
            throw new RuntimeException(e.getDetailedMessage(), e);
        }
    }

}
