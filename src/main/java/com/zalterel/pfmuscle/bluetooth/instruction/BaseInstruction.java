/*
 * Empty common supertype of InstructionEntity, declaring no fields or methods.
 */
package com.zalterel.pfmuscle.bluetooth.instruction;

public class BaseInstruction {
}
