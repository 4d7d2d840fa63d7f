// Skip and trigger rules for the survey pages; this copy ships with none, the sync fetches the current ones.
var SkipsAndTriggers2Execute = [];
