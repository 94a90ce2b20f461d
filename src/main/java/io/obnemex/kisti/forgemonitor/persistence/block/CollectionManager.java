/*
 * Writes original crawl job results as blockchain transactions addressed to the URL's id and reads
 * them back from the payload in output 1. history pages through the transaction ids for that
 * address. getRecent and listByToken decode those transactions through get, choosing results by
 * start time. listByToken keeps calling fetchAndFill with growing offsets until it reports that
 * nothing more is needed.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import com.google.common.base.Preconditions;

import io.obnemex.coinstack.TransactionUtil;
import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.Output;
import io.obnemex.coinstack.model.Transaction;
import io.obnemex.kisti.forgemonitor.common.vo.NodeType;
import io.obnemex.kisti.forgemonitor.common.vo.UrlMeta;
import io.obnemex.kisti.forgemonitor.persistence.tool.CrawlJobResultReverseComparator;
import io.obnemex.kisti.forgemonitor.persistence.vo.OriginalJobResult;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionManager extends DataManager<OriginalJobResult> {

    public CollectionManager(BlockchainNode node, BlockchainClient client) {
        super(node, client);
    }

    public String putReturningHash(UrlMeta url, OriginalJobResult jobResult) {
        // Only CENTRAL URLs are accepted, and the job must belong to the same URL id. Either
        // violation throws IllegalArgumentException.
        Preconditions.checkArgument(url.getType() == NodeType.CENTRAL);
        Preconditions.checkArgument(url.getUrlId().equals(jobResult.getUrlId()));

        // The URL id itself serves as the destination wallet address.
        String urlWalletAddress = url.getUrlId();

        try {
            // The job is serialized to JSON and placed in a signed transaction that is broadcast.
            // The returned hash is computed from the signed transaction text.
            String signedTx = client.createTx(urlWalletAddress, objectToByte(jobResult));
            client.sendTransaction(signedTx);
            return TransactionUtil.getTransactionHash(signedTx);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (CoinStackException e) {
            throw new RuntimeException(e.getDetailedMessage(), e);
        }
    }


    public OriginalJobResult getRecent(UrlMeta url) {

        // Only DEFAULT_TXFETCH_SIZE_FOR_ORIGINAL (2) history entries are examined. The one with
        // the later start time wins, and on a tie the earlier entry is kept. Returns null for an
        // empty history.
        List<String> history = history(url, 0, DEFAULT_TXFETCH_SIZE_FOR_ORIGINAL);
        if (history.isEmpty()) {
            return null;
        }
        OriginalJobResult recent = get(history.get(0));
        for (int i = 1; i < history.size(); i++) {
            OriginalJobResult job = get(history.get(i));
            if (job.getStartTime().isAfter(recent.getStartTime())) {
                recent = job;
            }
        }
        return recent;
    }

    public OriginalJobResult get(String txId) {
        try {
            Transaction tx = client.getTransaction(txId);
            Output[] outputArray = tx.getOutputs();
            // Output 1 carries the serialized payload, so fewer than two outputs means there is no
            // data.
            if (outputArray.length < 2) {
                throw new IllegalStateException("Invalid blockchain data format. no data was found");
            }

            byte[] binData = outputArray[1].getData();


            try {
                return byteToObject(binData, OriginalJobResult.class);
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
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns a new mutable list, which is empty when the address has no history.
     */
    public List<String> history(UrlMeta url, int from, int limit) {
        try {
            List<String> txIdList = client.getHistory(url.getUrlId(), from, limit);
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

    /**
     * A token earlier than toTime lowers the upper bound, which gives continuation paging. size
     * caps how many results are collected in total across all pages.
     */
    public List<OriginalJobResult> listByToken(UrlMeta urlMeta, ZonedDateTime token, int size, ZonedDateTime fromTime, ZonedDateTime toTime) {
        if( null != token &&  token.isBefore(toTime))
        {
            toTime = token;
        }

        ArrayList<OriginalJobResult> allList = new ArrayList<>();
        // The work happens in the loop condition. Each round advances by one page of 20 ids until
        // fetchAndFill returns false.
        for(int offset = 0 ; fetchAndFill(urlMeta, fromTime, toTime, offset, size, allList) ; offset+=DEFAULT_TXFETCH_SIZE) {
        };

        return allList;
    }


    /**
     * Fetches one page of 20 ids, decodes and sorts them, then appends those within [lowerTime,
     * upperTime]. Returns true only if another page should be read. Example: limit 5 with 3
     * matches on a full first page gives true; 2 more matches on the next page reach 5 and give
     * false.
     */
    private boolean fetchAndFill(UrlMeta urlMeta, ZonedDateTime lowerTime, ZonedDateTime upperTime, int offset, int limit, List<OriginalJobResult> toFill)
    {
        boolean hasMoreToFetch=true;
        List<String> txList = history(urlMeta, offset, DEFAULT_TXFETCH_SIZE);

        // A short page means the history is exhausted, though this page is still filtered.
        if(txList.size() < DEFAULT_TXFETCH_SIZE) {
            // no more.. this is the last fetch.
            hasMoreToFetch = false;
        }

        ArrayList<OriginalJobResult> fetchedList = new ArrayList<>(txList.size());
        for (String txId : txList) {
            fetchedList.add(get(txId));
        }
        Collections.sort(fetchedList, new CrawlJobResultReverseComparator());

        // filter by time before insert
        for (int i = 0; i < fetchedList.size(); i++) {
            OriginalJobResult jobResult = fetchedList.get(i);
            // The first entry older than lowerTime ends the scan and all further paging.
            if(jobResult.getStartTime().isBefore(lowerTime)){
                hasMoreToFetch=false;
                break;
            }
            if(jobResult.getStartTime().isAfter(upperTime))
            {
                // skip entries newer than the upper bound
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
}
