console.log("valore");
