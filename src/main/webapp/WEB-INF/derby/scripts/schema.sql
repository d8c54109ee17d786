-- Base schema of a fresh MagicFlu database (Derby), run by DerbyHelper when table FORM is missing.

-- ==== core: runtime tables: sequences, operation log ====
-- ==== end core ====



-- ==== users: users, groups, permissions, spaces, messages ====
-- ==== end users ====



-- ==== forms: forms, records, storage areas, serial numbers ====
-- ==== end forms ====



-- ==== relations: relations, virtual records, many-to-many ====
-- ==== end relations ====



-- ==== formulas: formulas, custom filters, preferences ====
-- ==== end formulas ====



-- ==== triggers: triggers and reports ====
-- ==== end triggers ====



-- ==== exchange: import/export, packages, backup, websites, apps, tools, web pages, full-text ====
-- ==== end exchange ====


