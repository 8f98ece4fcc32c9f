// Stand-in for the accounts library's flows (com.r3.corda.lib.accounts), which no registry here serves, for
// accounts hosted on this node.
package com.r3.corda.lib.accounts.workflows.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.accounts.contracts.states.AccountInfo
import com.r3.corda.lib.accounts.contracts.states.AccountInfoContract
import net.corda.core.contracts.StateAndRef
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.flows.FinalityFlow
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.identity.AnonymousParty
import net.corda.core.transactions.TransactionBuilder

// A fresh key of this node, mapped to the account's id so that vault queries by external id find what it holds.
class RequestKeyForAccount(private val accountInfo: AccountInfo) : FlowLogic<AnonymousParty>() {
    @Suspendable
    override fun call() = AnonymousParty(serviceHub.keyManagementService.freshKey(accountInfo.identifier.id))
}

// Records a new account hosted by this node.
@StartableByRPC
class CreateAccount(private val name: String) : FlowLogic<StateAndRef<AccountInfo>>() {
    @Suspendable
    override fun call(): StateAndRef<AccountInfo> {
        val builder = TransactionBuilder(serviceHub.networkMapCache.notaryIdentities.first())
                .addOutputState(AccountInfo(name, ourIdentity, UniqueIdentifier()))
                .addCommand(AccountInfoContract.Create, ourIdentity.owningKey)
        return subFlow(FinalityFlow(serviceHub.signInitialTransaction(builder), emptyList())).tx.outRef(0)
    }
}
