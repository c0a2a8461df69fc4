/*
 * Brings a semantic Component in line with a parsed QML object. The component's current properties
 * and signals are copied into to-resolve lists, each AST member is matched against those lists and
 * updated, and every property or signal left unmatched is updated with no AST node so it ends up
 * disconnected. All matching goes through an IResolvingContext: the root context works on the
 * lists and flags local to updateFromAST, and a nested context for group properties (foo.bar)
 * prefixes its lookups and forwards everything else to its parent. The steps must run in order:
 * members first, then the default property fed with the expressions collected in step 1, then
 * leftover properties, then leftover signals, and finally internalSet. The two static helpers
 * decide whether an existing component can be reused for an AST object and build a new one when it
 * cannot.
 */
package com.brarovia.tad.tools.qml.core.internal.model.semantic.write;

import com.brarovia.tad.tools.qml.core.internal.model.SemanticModel;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Component;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Property;
import com.brarovia.tad.tools.qml.core.internal.model.semantic.Signal;
import com.brarovia.tad.tools.qml.core.model.IComponentInfo;
import com.brarovia.tad.tools.qml.core.model.IComponentOwner;
import com.brarovia.tad.tools.qml.core.util.TypeUtil;
import com.brarovia.tad.tools.qml.parser.ast.ASTArray;
import com.brarovia.tad.tools.qml.parser.ast.ASTExpression;
import com.brarovia.tad.tools.qml.parser.ast.ASTName;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLMember;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLNamedValue;
import com.brarovia.tad.tools.qml.parser.ast.ASTQMLObject;
import com.brarovia.tad.tools.qml.parser.ast.ASTUtils;

import java.util.ArrayList;
import java.util.List;

public class UpdateComponent
{
	/**
	 * Returns whatever component.internalSet returns, passing true as the hierarchy flag if any
	 * nested update reported true. With a null newASTObject, step 1 is skipped and the instance ID
	 * stays null, so every property and signal falls through to steps 2 to 4 and is updated as
	 * disconnected.
	 */
	public static boolean updateFromAST(Component component,
	                                    boolean newIsConnected, IComponentOwner newOwner,
	                                    ASTQMLObject newASTObject)
	{
		// A one-element array so the anonymous context can set the flag, because locals captured
		// by an anonymous class must be effectively final.
		final boolean[] hierarchy = new boolean[1];

		// Copies, so removing resolved entries leaves the component's own lists untouched;
		// whatever is still here after step 1 had no matching member in the AST.
		final List<Property> toResolvePropertyList = new ArrayList<Property>(
				component.getPropertyList());
		final List<Signal> toResolveSignalList = new ArrayList<Signal>(
				component.getSignalList());

		// Filled in member order both by bare child objects and by an explicit assignment to the
		// default property, then consumed in step 2.
		final List<ASTExpression> astExpressionListForDefaultProperty = new ArrayList<ASTExpression>();

		String newInstanceID = null;

		if (newASTObject != null)
		{
			// Kept so that step 1 can skip this exact member instead of trying to resolve "id" as
			// a property.
			ASTQMLMember astMemberForID = null;

			for (ASTQMLMember astMember : newASTObject.getMembers())
			{
				ASTQMLNamedValue astNamedValue = ASTUtils.isNamedValueMatchingName(
						astMember, "id"); //$NON-NLS-1$
				if (astNamedValue != null)
				{
					astMemberForID = astNamedValue;
					newInstanceID = ASTUtils.resolveSimpleIDFromNamedValueValue(astNamedValue);
					// Only the first "id" member supplies the instance ID; any later one goes
					// through resolveMember like other members.
					break;
				}
			}

			// ---------------------------
			// Step 1. Resolve all members
			// ---------------------------

			IResolvingContext rootResolvingContext = new IResolvingContext()
			{
				@Override
				public boolean getNewIsConnected()
				{
					return newIsConnected;
				}

				@Override
				public void markDirtyHierarchyFlag()
				{
					hierarchy[0] = true;
				}

				@Override
				public void addASTExpressionForDefaultProperty(
						ASTExpression value)
				{
					astExpressionListForDefaultProperty.add(value);
				}

				@Override
				public void markAsResolvedProperty(Property property)
				{
					toResolvePropertyList.remove(property);
				}

				@Override
				public void markAsResolvedSignal(Signal signal)
				{
					toResolveSignalList.remove(signal);
				}

				// Searches only properties not yet resolved. A second member with the same name
				// therefore finds nothing and falls through to the signal lookup. A null ID
				// returns null.
				@Override
				public Property findPropertyByID(String propertyID)
				{
					if (propertyID != null)
					{
						for (Property property : toResolvePropertyList)
						{
							if (TypeUtil.equals(property.getPropertyInfo().getQMLName(),
									propertyID))
							{
								return property;
							}
						}
					}

					return null;
				}

				@Override
				public Property findPropertyByRelativeName(ASTName name)
				{
					// At the root the relative name is already the full ID; the group context
					// overrides this method to add its prefix.
					return this.findPropertyByID(UpdateUtil.getID(name));
				}

				@Override
				public Signal findSignalByID(String signalID)
				{
					if (signalID != null)
					{
						for (Signal signal : toResolveSignalList)
						{
							if (TypeUtil.equals(signal.getSignalInfo().getQMLName(),
									signalID))
							{
								return signal;
							}
						}
					}

					return null;
				}

				@Override
				public Signal findSignalByRelativeName(ASTName name)
				{
					return this.findSignalByID(UpdateUtil.getID(name));
				}
			};

			for (ASTQMLMember astMember : newASTObject.getMembers())
			{
				// Uses a reference comparison, so only the member that supplied the ID is skipped.
				if (astMember == astMemberForID)
				{
					continue;
				}

				resolveMember(rootResolvingContext, astMember);
			}
		}

		// ---------------------------
		// Step 2. Resolve unresolved default property
		// ---------------------------

		Property defaultProperty = component.getDefaultProperty();
		// The default property is updated even when no expressions were collected, in which case
		// it gets an empty list.
		if (defaultProperty != null)
		{
			// Removed before step 3 because updateFromASTNamedProperty throws for default
			// properties, and step 1 never marks the default property as resolved.
			toResolvePropertyList.remove(defaultProperty);
			if (UpdateProperty.updateFromASTDefaultProperty(defaultProperty,
					newIsConnected, astExpressionListForDefaultProperty))
			{
				hierarchy[0] = true;
			}
		}

		// ---------------------------
		// Step 3. Resolve unresolved properties
		// ---------------------------

		for (Property property : toResolvePropertyList)
		{
			// Properties with no matching member are updated as disconnected with no AST node; a
			// true result still marks the hierarchy dirty.
			if (UpdateProperty.updateFromASTNamedProperty(property, false, null))
			{
				hierarchy[0] = true;
			}
		}

		// ---------------------------
		// Step 4. Resolve unresolved signals
		// ---------------------------

		for (Signal signal : toResolveSignalList)
		{
			// Same treatment as leftover properties: disconnected, with no AST node.
			if (UpdateSignal.updateFromAST(signal, false, null))
			{
				hierarchy[0] = true;
			}
		}

		// Final step
		return component.internalSet(hierarchy[0], newIsConnected, newOwner,
				newInstanceID);
	}

	/**
	 * Lets resolveMember work the same way at the top level and inside group properties. The
	 * shared flag, the default-property list and the to-resolve lists are reached only through
	 * these methods.
	 */
	private interface IResolvingContext
	{
		boolean getNewIsConnected();

		void markDirtyHierarchyFlag();

		void addASTExpressionForDefaultProperty(ASTExpression value);

		void markAsResolvedProperty(Property property);

		void markAsResolvedSignal(Signal signal);

		Property findPropertyByID(String propertyID);

		Property findPropertyByRelativeName(ASTName name);

		Signal findSignalByID(String signalID);

		Signal findSignalByRelativeName(ASTName name);
	}

	/**
	 * Classifies one member. A default-flagged value is either a group-property object, which is
	 * recursed into with a prefixed context, or a bare child for the default property. A named
	 * value is matched first against properties, then against signals. A member that fits neither,
	 * or that is not a named value, is ignored.
	 */
	private static void resolveMember(final IResolvingContext resolvingContext,
	                                  ASTQMLMember astMember)
	{
		if (astMember instanceof ASTQMLNamedValue)
		{
			ASTQMLNamedValue astNamedValue = (ASTQMLNamedValue) astMember;

			if (astNamedValue.isDefault())
			{
				// default property or default ASTQMLObject of a group property
				// (foo.bar)

				ASTExpression value = astNamedValue.getValue();

				// When the value is a group-property candidate, it never reaches the default
				// property, even if the following lookup fails.
				if (UpdateUtil.isCandidateForASTObjectOfGroupProperty(value))
				{
					ASTQMLObject astObjectForGroupProperty = (ASTQMLObject) value;

					// group property
					Property groupProperty = resolvingContext
							.findPropertyByRelativeName(astObjectForGroupProperty
									.getObjectID());

					// Recursion happens only when the object's name matches an unresolved property
					// flagged as grouped; otherwise the object is dropped.
					if (groupProperty != null
							&& groupProperty.getPropertyInfo()
									.isGroupedProperty())
					{
						// Example: a group property with ID "font" and a member "pixelSize" is
						// looked up as "font.pixelSize" in the root lists.
						final String groupPropertyPrefix = groupProperty
								.getPropertyInfo().getPropertyID() + "."; //$NON-NLS-1$

						// Because the prefix is the group property's full ID and findPropertyByID
						// forwards unprefixed, a nested group builds its lookups from its own full
						// ID instead of stacking prefixes.
						IResolvingContext groupPropertyResolvingContext = new IResolvingContext()
						{
							@Override
							public boolean getNewIsConnected()
							{
								return resolvingContext.getNewIsConnected();
							}

							@Override
							public void markDirtyHierarchyFlag()
							{
								resolvingContext.markDirtyHierarchyFlag();
							}

							@Override
							public void addASTExpressionForDefaultProperty(
									ASTExpression value)
							{
								// Members of a group property are not added
								// to the default property.
							}

							@Override
							public void markAsResolvedProperty(Property property)
							{
								resolvingContext.markAsResolvedProperty(property);
							}

							@Override
							public void markAsResolvedSignal(Signal signal)
							{
								resolvingContext.markAsResolvedSignal(signal);
							}

							@Override
							public Property findPropertyByID(String propertyID)
							{
								return resolvingContext
										.findPropertyByID(propertyID);
							}

							@Override
							public Property findPropertyByRelativeName(
									ASTName name)
							{
								String propertyRelativeID = UpdateUtil.getID(name);
								if (propertyRelativeID != null)
								{
									return resolvingContext
											.findPropertyByID(groupPropertyPrefix
													+ propertyRelativeID);
								}

								return null;
							}

							@Override
							public Signal findSignalByID(String signalID)
							{
								return resolvingContext.findSignalByID(signalID);
							}

							@Override
							public Signal findSignalByRelativeName(ASTName name)
							{
								String relativeID = UpdateUtil.getID(name);
								if (relativeID != null)
								{
									return resolvingContext
											.findSignalByID(groupPropertyPrefix
													+ relativeID);
								}

								return null;
							}
						};

						// Recursively resolve group property
						for (ASTQMLMember astMemberOfGroupProperty : astObjectForGroupProperty
								.getMembers())
						{
							// Members are resolved with the group context, so resolved entries are
							// still removed from the root lists.
							resolveMember(groupPropertyResolvingContext,
									astMemberOfGroupProperty);
						}
					}
				}
				else
				{
					// Simple default property
					resolvingContext.addASTExpressionForDefaultProperty(value);
				}
			}
			else
			{
				// named value (property or signal)
				Property property = resolvingContext
						.findPropertyByRelativeName(astNamedValue.getName());

				if (property != null)
				{
					// A named assignment to the default property is not marked resolved here; step
					// 2 removes and updates it.
					if (property.isDefaultProperty())
					{
						// default property defined as named value
						ASTExpression expression = astNamedValue.getValue();
						// Each array element becomes a separate expression, so an array of two
						// objects adds two entries and any other expression adds one.
						if (expression instanceof ASTArray)
						{
							ASTArray array = (ASTArray) expression;
							for (ASTExpression exp : array)
							{
								resolvingContext
										.addASTExpressionForDefaultProperty(exp);
							}
						}
						else
						{
							resolvingContext
									.addASTExpressionForDefaultProperty(expression);
						}
					}
					else
					{
						// property (i.e. named value for property)
						resolvingContext.markAsResolvedProperty(property);

						// Marked resolved before the update so that step 3 does not update the
						// same property again with null.
						if (UpdateProperty.updateFromASTNamedProperty(
								property, resolvingContext.getNewIsConnected(),
								astNamedValue))
						{
							resolvingContext.markDirtyHierarchyFlag();
						}
					}
				}
				else
				{
					Signal signal = resolvingContext
							.findSignalByRelativeName(astNamedValue.getName());
					if (signal != null)
					{
						// signal (i.e. named value for signal)
						resolvingContext.markAsResolvedSignal(signal);

						// Like properties, a matched signal is marked resolved first so that step
						// 4 leaves it alone.
						if (UpdateSignal.updateFromAST(signal,
								resolvingContext.getNewIsConnected(),
								astNamedValue))
						{
							resolvingContext.markDirtyHierarchyFlag();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true when both sides are null, or when identities are equal and the type still fits.
	 * Otherwise, including when exactly one side is null, it returns false.
	 */
	static boolean isMatchingComponentByIdentityAndType(Component component,
	                                                    IComponentInfo contextBaseComponentInfo,
	                                                    ASTQMLObject astObject)
	{
		// Both null means nothing existed and nothing is wanted, so the empty state already
		// matches.
		if (component == null && astObject == null)
		{
			return true;
		}

		if (component != null && astObject != null
				&& TypeUtil.equals(component.getASTIdentity(), astObject.getUniqueID()))
		{
			// Test if type is matching

			IComponentInfo realComponentInfo = UpdateUtil.resolveRealComponentInfo(
					component.getModel(), astObject);

			// A custom component still fits only if the AST does not resolve to a real type and
			// its info is or derives from the context base. A real component needs the very same
			// resolved info object.
			if (component.isCustomComponent())
			{
				// Old component is custom component

				if (realComponentInfo == null
						&& component.getComponentInfo().isOrIsDerivedFrom(
								contextBaseComponentInfo))
				{
					return true;
				}
			}
			else
			{
				// Old component is real component

				if (component.getComponentInfo() == realComponentInfo)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Tries a real component info first; failing that, it builds a custom component typed by the
	 * context base with the object's simple ID. Returns null when neither is possible.
	 */
	static Component createComponent(SemanticModel model,
	                                 IComponentInfo contextBaseComponentInfo,
	                                 ASTQMLObject astObject)
	{
		// ASTQMLObject is matching ASTIdentity and component type (either a
		// real one or a derived one).

		IComponentInfo componentInfo = UpdateUtil.resolveRealComponentInfo(model, astObject);

		if (componentInfo != null)
		{
			// It is real component

			return new Component(model, componentInfo, null,
					astObject.getUniqueID());
		}
		else
		{
			// It's not a real component so it must be derived component

			if (contextBaseComponentInfo != null)
			{
				// Derived component exists

				String simpleID = UpdateUtil.resolveASTQMLObjectSimpleID(astObject);
				// The simple ID is stored only for custom components; a real component gets null.
				return new Component(model, contextBaseComponentInfo, simpleID,
						astObject.getUniqueID());
			}
		}

		// Otherwise return null
		return null;
	}
}
