// Stand-in for the ad SDK: its obfuscated names for the reward load and show listener types.
package o1

typealias z_2 = listeners.RewardLoadListener
typealias a0_2 = listeners.RewardShowListener
