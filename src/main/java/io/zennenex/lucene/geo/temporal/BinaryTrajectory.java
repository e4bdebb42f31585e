/*
 * Converts a Trajectory to and from a compact binary layout: a variable-length point count, then
 * for each point the raw bits of x, the raw bits of y and the time, each written as a fixed
 * eight-byte long. toBytes walks the trajectory with one reusable scratch point and writes into a
 * reusable byte stream. The toTrajectory overloads read the same layout back from a byte array, a
 * BytesRef slice or an IndexInput at a file offset, and each builds a SimpleTrajectory of new
 * points. The stream, data output, data input and scratch point are reused by every call, so calls
 * on one instance must not overlap.
 */
package io.zennenex.lucene.geo.temporal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.ByteArrayDataInput;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.OutputStreamDataOutput;
import org.apache.lucene.util.BytesRef;
import org.elasticsearch.common.logging.Loggers;

public class BinaryTrajectory {
    private static final Logger log = Loggers.getLogger(BinaryTrajectory.class);

    /**
     * Encoded size of one point: two doubles plus one long, 8 + 8 + 8 = 24 bytes.
     */
    private static final int POINT_BYTES = Double.BYTES * 2 + Long.BYTES;

    private ByteArrayOutputStream byteArrayOutputStream;
    private OutputStreamDataOutput outputStreamDataOutput;
    private ByteArrayDataInput byteArrayDataInput;
    private TrajectoryPoint trajectoryPoint;

    public BinaryTrajectory() {
        this.byteArrayOutputStream = new ByteArrayOutputStream(100);
        this.outputStreamDataOutput = new OutputStreamDataOutput(byteArrayOutputStream);
        this.byteArrayDataInput = new ByteArrayDataInput();
        this.trajectoryPoint = new TrajectoryPoint();
    }

    public byte[] toBytes(Trajectory trajectory) {
        // Drops bytes left by the previous call, so the result holds only this trajectory; three
        // points give 1 count byte plus 3 × 24 = 73 bytes.
        byteArrayOutputStream.reset();
        try {
            outputStreamDataOutput.writeVInt(trajectory.size());
            for (int i = 0; i < trajectory.size(); ++i) {
                // Fills the shared scratch point rather than allocating one per point.
                trajectory.getPoint(i, trajectoryPoint);
                outputStreamDataOutput.writeLong(Double.doubleToLongBits(trajectoryPoint.coordinate.x));
                outputStreamDataOutput.writeLong(Double.doubleToLongBits(trajectoryPoint.coordinate.y));
                outputStreamDataOutput.writeLong(trajectoryPoint.time);
            }
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers see an IllegalArgumentException.
            throw new IllegalArgumentException("failed to write trajectory as bytes", e);
        }
        // toByteArray returns a new copy, so later calls that reuse the stream leave this result
        // unchanged.
        return byteArrayOutputStream.toByteArray();
    }

    public BytesRef toBytesAsBytesRef(Trajectory trajectory) {
        return new BytesRef(toBytes(trajectory));
    }

    public Trajectory toTrajectory(byte[] bytes) {
        return toTrajectory(bytes, 0, bytes.length);
    }

    public Trajectory toTrajectory(BytesRef bytesRef) {
        // Only bytes from offset to offset + length are read; the backing array may be larger.
        return toTrajectory(bytesRef.bytes, bytesRef.offset, bytesRef.length);
    }

    public Trajectory toTrajectory(byte[] bytes, int offset, int length) {
        byteArrayDataInput.reset(bytes, offset, length);
        int size = byteArrayDataInput.readVInt();
        TrajectoryPoint[] trajectoryPoints = new TrajectoryPoint[size];
        for (int i = 0; i < trajectoryPoints.length; ++i) {
            double x = Double.longBitsToDouble(byteArrayDataInput.readLong());
            double y = Double.longBitsToDouble(byteArrayDataInput.readLong());
            long time = byteArrayDataInput.readLong();
            trajectoryPoints[i] = new TrajectoryPoint(x, y, time);
        }
        return new SimpleTrajectory(trajectoryPoints);
    }

    /**
     * read trajectory from input and clone all content in it
     */
    public Trajectory toTrajectory(IndexInput in, long offset) {
        try {
            // Moves to the point count; afterwards the input sits just past the last point read.
            in.seek(offset);
            int size = in.readVInt();
            TrajectoryPoint[] trajectoryPoints = new TrajectoryPoint[size];
            for (int i = 0; i < trajectoryPoints.length; ++i) {
                double x = Double.longBitsToDouble(in.readLong());
                double y = Double.longBitsToDouble(in.readLong());
                long time = in.readLong();
                trajectoryPoints[i] = new TrajectoryPoint(x, y, time);
            }
            return new SimpleTrajectory(trajectoryPoints);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
