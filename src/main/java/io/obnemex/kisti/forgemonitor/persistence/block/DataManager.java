/*
 * Base for the blockchain data managers. It holds the shared node and client, and one Jackson
 * mapper that turns payloads into JSON bytes and back. The mapper accepts constructor parameter
 * names, JDK 8 types and java.time values. Subclasses write payloads with objectToByte and read
 * output 1 of a transaction with byteToObject.
 */
package io.obnemex.kisti.forgemonitor.persistence.block;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.obnemex.coinstack.exception.CoinStackException;
import io.obnemex.coinstack.model.Input;
import io.obnemex.coinstack.model.Output;
import io.obnemex.coinstack.model.Transaction;
import io.obnemex.kisti.forgemonitor.persistence.vo.block.BlockchainNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class DataManager<T> {
    /**
     * Page sizes for history fetches. Only 2 entries are examined when picking the most recent
     * original result.
     */
    final protected static int DEFAULT_TXFETCH_SIZE_FOR_ORIGINAL = 2;
    final protected static int DEFAULT_TXFETCH_SIZE_FOR_CURRENT = 20;
    final protected static int DEFAULT_TXFETCH_SIZE = 20;

    protected BlockchainNode node;
    protected BlockchainClient client;
    private ObjectMapper om;

    public DataManager(BlockchainNode node, BlockchainClient client) {
        this.node = node;
        this.client = client;
        this.om  = new ObjectMapper()
                .registerModule(new ParameterNamesModule())
                .registerModule(new Jdk8Module())
                .registerModule(new JavaTimeModule());
        // Payloads that carry fields the target class lacks still deserialize instead of failing.
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }


    /**
     * Returns true only if there is at least one input, every input spends from validSender, and
     * there are at least two outputs, the second holding data.
     */
    public static boolean checkTxSanity(Transaction tx, String validSender) {
        Input[] inputArray = tx.getInputs();
        if (inputArray.length < 1) {
            return false;
        }

        for (Input input : inputArray) {
            if (validSender.equals(input.getOutputAddress())) {
                continue;
            }
            return false;
        }

        Output[] outputArray = tx.getOutputs();
        if (outputArray.length < 2) {
            // no contents
            return false;
        }

        return true;
    }


    /**
     * Returns the raw payload bytes from output 1 and throws IllegalStateException when there are
     * fewer than two outputs.
     */
    protected byte[] getDataFromTx(String txId) {
        try {
            Transaction tx = client.getTransaction(txId);
            Output[] outputArray = tx.getOutputs();
            if (outputArray.length < 2) {
                throw new IllegalStateException("Invalid blockchain data format. no data was found");
            }

            return outputArray[1].getData();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (CoinStackException e) {
            throw new RuntimeException("CoinstackException: " + e.getDetailedMessage(), e);
        }
    }

    /**
     * The stream is closed only after the bytes are taken; an exception on close is swallowed.
     */
    protected byte[] objectToByte(Object object) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        om.writeValue(bos, object);
        try {
            return bos.toByteArray();
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
    }

    /**
     * This overload takes a TypeReference so that generic types such as lists can be read.
     */
    protected <VT> VT byteToObject(byte[] byteArray, TypeReference<VT> valueType) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
        return om.readValue(bis,valueType);
    }

    protected <VT> VT byteToObject(byte[] byteArray, Class<VT> valueType) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(byteArray);
        return om.readValue(bis,valueType);
    }
}
