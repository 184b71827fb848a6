// the game's side of the app's bridge (window.casinoapp)
var player = null;
function setAppMode(mode) {}
function webviewSetStartup(os, user, pass, gameId) { player = {user: user, gameId: gameId}; }
function _webviewCallbackParam(cid, data) {}
function webviewPause() {}
function webviewResume() {}
function play() { casinoapp.playAudio(JSON.stringify({url: "sound.wav", start: 0, end: 500, loop: 0})); }
window.onload = function () { casinoapp.loaded("{}"); };
