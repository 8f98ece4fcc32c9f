/*
 * Sums the unconsumed fungible tokens that the vault links to one account's external id. It
 * returns the total, or null when none match.
 */
package sbi.flows

import co.paralleluniverse.fibers.Suspendable
import com.google.common.collect.ImmutableList
import com.r3.corda.lib.tokens.contracts.states.FungibleToken
import com.r3.corda.lib.tokens.contracts.types.IssuedTokenType
import com.r3.corda.lib.tokens.contracts.utilities.sumTokenStateAndRefsOrNull
import net.corda.core.contracts.Amount
import net.corda.core.flows.FlowLogic
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.DEFAULT_PAGE_NUM
import net.corda.core.node.services.vault.MAX_PAGE_SIZE
import net.corda.core.node.services.vault.PageSpecification
import net.corda.core.node.services.vault.QueryCriteria
import net.corda.core.node.services.vault.Sort
import net.corda.core.serialization.CordaSerializable
import java.util.UUID

@CordaSerializable
class GSCoinBalanceFlow(private val uuid: UUID) : FlowLogic<Amount<IssuedTokenType>?>() {

    @Suspendable
    override fun call(): Amount<IssuedTokenType>? {
        // External-id criteria select states whose participant keys are mapped to this account
        // UUID, as the keys from RequestKeyForAccount are.
        val criteria = QueryCriteria.VaultQueryCriteria()
                .withExternalIds(ImmutableList.of(uuid))
        // One page of up to MAX_PAGE_SIZE states is requested with no ordering, and summing them
        // needs all of them to share one issued token type.
        return serviceHub.vaultService.queryBy<FungibleToken>(
                criteria,
                paging = PageSpecification(DEFAULT_PAGE_NUM, MAX_PAGE_SIZE),
                sorting = Sort(emptySet())
        ).states.sumTokenStateAndRefsOrNull()
    }
}
