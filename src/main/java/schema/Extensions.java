package schema;

/** A log's extensions: like {@link Data}, the keys of its JSON object, kept and written back. */
public class Extensions extends Data {
}
