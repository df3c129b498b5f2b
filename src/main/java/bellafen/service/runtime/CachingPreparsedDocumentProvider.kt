/*
 * Caches parsed and validated documents by query text in a concurrent map, completing each request
 * at once with the cached entry or a freshly computed one.
 */
package bellafen.service.runtime

import graphql.ExecutionInput
import graphql.execution.preparsed.PreparsedDocumentEntry
import graphql.execution.preparsed.PreparsedDocumentProvider
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Function

class CachingPreparsedDocumentProvider : PreparsedDocumentProvider {
    private val entries = ConcurrentHashMap<String, PreparsedDocumentEntry>()

    /**
     * computeIfAbsent runs the parse at most once per distinct query text, even under concurrent
     * calls, and caches entries with errors as well; the key holds no variables or operation name,
     * and if the parse throws, nothing is stored and the exception leaves this call directly.
     */
    override fun getDocumentAsync(
        executionInput: ExecutionInput,
        parseAndValidateFunction: Function<ExecutionInput, PreparsedDocumentEntry>
    ): CompletableFuture<PreparsedDocumentEntry> = CompletableFuture.completedFuture(
        entries.computeIfAbsent(executionInput.query) { parseAndValidateFunction.apply(executionInput) }
    )
}
