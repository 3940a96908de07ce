/*
 * Interface that extends SinkProcessor and declares nothing further.
 */
package unnamed;

public interface ProcessorStateListener extends SinkProcessor {

}
