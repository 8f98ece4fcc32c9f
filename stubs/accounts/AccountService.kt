// Stand-in for the accounts library's account service (com.r3.corda.lib.accounts), which no registry here serves:
// looks an account up in this node's vault.
package com.r3.corda.lib.accounts.workflows

import com.r3.corda.lib.accounts.contracts.states.AccountInfo
import net.corda.core.contracts.StateAndRef
import net.corda.core.flows.FlowLogic
import net.corda.core.node.ServiceHub
import net.corda.core.node.services.queryBy
import net.corda.core.node.services.vault.QueryCriteria
import java.util.UUID

val FlowLogic<*>.accountService get() = AccountService(serviceHub)

class AccountService(private val services: ServiceHub) {
    // The unconsumed account with this id, or null when the vault holds none.
    fun accountInfo(id: UUID): StateAndRef<AccountInfo>? =
            services.vaultService.queryBy<AccountInfo>(QueryCriteria.LinearStateQueryCriteria(uuid = listOf(id)))
                    .states.singleOrNull()
}
