/*
 * Holds the inputs for a schema computed from a block: an optional factory for its document
 * provider, and a lazy flag.
 */
package bellafen.service.runtime

import bellafen.engine.api.BellafenSchema
import graphql.execution.preparsed.PreparsedDocumentProvider

class BellafenSchemaRegistryBuilder {
    class AsyncScopedSchema(
        val schemaComputeBlock: () -> BellafenSchema,
        val documentProviderFactory: ((BellafenSchema) -> PreparsedDocumentProvider)? = null,
        val lazy: Boolean = false
    )
}
