package cn.dradavo.mapzone.tiles.model;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Batches of tiles handed from the batch worker to the download tasks. offer waits a little for
 * room, nextBatch waits for a batch and gives null once finish was called and the queue is empty.
 * A producer that stops without finish (a cancelled task) is taken as done once no batch came for
 * IDLE_LIMIT_MS, so the download tasks still end.
 */
public class TileQueue {
    private static final long OFFER_WAIT_MS = 100;
    private static final long POLL_WAIT_MS = 100;
    private static final long IDLE_LIMIT_MS = 10000;

    private final BlockingQueue<List<Tile>> batches;
    private volatile boolean finished;

    public TileQueue(int capacity) {
        batches = new ArrayBlockingQueue<>(capacity);
    }

    public boolean offer(List<Tile> batch) {
        try {
            return batches.offer(batch, OFFER_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public List<Tile> nextBatch() {
        long idle = 0;
        while (true) {
            List<Tile> batch;
            try {
                batch = batches.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            if (batch != null) {
                return batch;
            }
            idle += POLL_WAIT_MS;
            if ((finished && batches.isEmpty()) || idle >= IDLE_LIMIT_MS) {
                return null;
            }
        }
    }

    public void finish() {
        finished = true;
    }
}
