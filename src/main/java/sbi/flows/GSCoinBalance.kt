/*
 * Starts the balance query over RPC by handing the same account UUID to GSCoinBalanceFlow and
 * returning its result unchanged.
 */
package sbi.flows

import co.paralleluniverse.fibers.Suspendable
import com.r3.corda.lib.tokens.contracts.types.IssuedTokenType
import net.corda.core.contracts.Amount
import net.corda.core.flows.FlowLogic
import net.corda.core.flows.StartableByRPC
import net.corda.core.serialization.CordaSerializable
import java.util.UUID

@StartableByRPC
@CordaSerializable
class GSCoinBalance(private val uuid: UUID) : FlowLogic<Amount<IssuedTokenType>?>() {

    @Suspendable
    override fun call(): Amount<IssuedTokenType>? {
        // Null comes back when no matching tokens are found.
        return subFlow(GSCoinBalanceFlow(uuid))
    }
}
