/*
 * Maps a MappingInput to an arbitrary result object through process.
 */
package unnamed;

public interface ResultMapper {
    Object process(MappingInput input);
}
