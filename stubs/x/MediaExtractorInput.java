// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): ExtractorInput,
// whose members are under its readable name.
package x;

public interface MediaExtractorInput extends extractor.ExtractorInput {
}
