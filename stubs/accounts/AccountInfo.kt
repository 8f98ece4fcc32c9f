// Stand-in for the accounts library's account state and its contract (com.r3.corda.lib.accounts), which no
// registry here serves; compiled into this CorDapp.
package com.r3.corda.lib.accounts.contracts.states

import net.corda.core.contracts.BelongsToContract
import net.corda.core.contracts.Contract
import net.corda.core.contracts.LinearState
import net.corda.core.contracts.TypeOnlyCommandData
import net.corda.core.contracts.UniqueIdentifier
import net.corda.core.contracts.requireSingleCommand
import net.corda.core.contracts.requireThat
import net.corda.core.identity.Party
import net.corda.core.transactions.LedgerTransaction

/**
 * Unlike the accounts library's AccountInfo, which is also a QueryableState with its own schema,
 * this stub is only a LinearState.
 */
@BelongsToContract(AccountInfoContract::class)
data class AccountInfo(val name: String, val host: Party, val identifier: UniqueIdentifier) : LinearState {
    override val linearId get() = identifier
    override val participants get() = listOf(host)
}

class AccountInfoContract : Contract {
    object Create : TypeOnlyCommandData()

    override fun verify(tx: LedgerTransaction) {
        tx.commands.requireSingleCommand<Create>()
        requireThat {
            "An account is created from no input" using tx.inputs.isEmpty()
            "An account is created alone" using (tx.outputsOfType<AccountInfo>().size == 1)
        }
    }
}
