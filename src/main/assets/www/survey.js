// The survey runtime in its plainest form: reads the survey's script and saved answers through the
// MobiAudit bridge, shows them, saves the answers back and closes the survey.
function readAll(first) {
	var text = first();
	while (MobiAudit.getXMLHasMoreInStream()) {
		text += first();
	}
	return text;
}

function saveAnswers() {
	MobiAudit.setSurveyXML(document.getElementById('answers').value);
	MobiAudit.saveInbox();
}

function closeSurvey() {
	saveAnswers();
	MobiAudit.finish();
}

window.onload = function () {
	var theme = document.createElement('link');
	theme.rel = 'stylesheet';
	theme.href = MobiAudit.getThemeCss();
	document.head.appendChild(theme);
	document.getElementById('script').textContent = readAll(function () { return MobiAudit.getProtoXML(); });
	var answers = '';
	try {
		answers = readAll(function () { return MobiAudit.getSurveyXML(); });
	} catch (e) {
		// no answers saved yet
	}
	document.getElementById('answers').value = answers;
	MobiAudit.setBackButtonPressedCallback('closeSurvey()');
	MobiAudit.hideLoadingDialog();
};
